package com.briravan.sub.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Label of the onboarding "skip" text button.
internal val OnboardingSkipButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Пропустить",
        color = Color.White.copy(alpha = 0.55f),
        fontSize = 13.sp
    )
}

// Label of the onboarding "back" text button.
internal val OnboardingBackButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Назад",
        color = Color.White.copy(alpha = 0.6f)
    )
}
