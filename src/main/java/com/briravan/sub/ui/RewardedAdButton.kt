/*
 * Draws a full-width rounded button in a fixed blue with a white one-line label. The caller
 * supplies onClick and the enabled state. Compact mode shrinks the height from 52 to 48 dp and the
 * text from 13 to 12 sp.
 */
package com.briravan.sub.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Button accent colour.
private val MagicBlue = Color(0xFF62AEFF)

/**
 * Кнопка «Смотреть рекламу → +10 мин подписки».
 */
@Composable
fun RewardedAdButton(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // When disabled, the button keeps the same blue at 0.45 alpha and the white text at 0.75
    // alpha, so it stays recognisable but dimmed.
    val colors = ButtonDefaults.buttonColors(
        containerColor = MagicBlue.copy(alpha = 0.95f),
        contentColor = Color.White,
        disabledContainerColor = MagicBlue.copy(alpha = 0.45f),
        disabledContentColor = Color.White.copy(alpha = 0.75f),
    )

    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(if (compact) 48.dp else 52.dp),
        enabled = enabled,
        shape = shape,
        colors = colors,
    ) {
        Text(
            text = "📺 Смотреть рекламу → +10 мин подписки",
            fontSize = if (compact) 12.sp else 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
