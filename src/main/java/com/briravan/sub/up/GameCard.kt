/*
 * Shows one game as a card with its icon, its label and a boost strip at the bottom. There are two
 * click targets: the whole card opens the game through onOpen, while the inner strip is a switch
 * that calls onToggleBoost. isBoosted comes from the caller and sets the border colour, the
 * strip's gradient and the strip's text. The card therefore shows whatever state the caller passes
 * back after a toggle.
 */
package com.briravan.sub.up

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Карточка игры: нажатие открывает игру, плашка внизу включает и выключает буст.
@Composable
internal fun GameCard(
    type: UpType,
    app: GameApp,
    isBoosted: Boolean,
    onToggleBoost: () -> Unit,
    onOpen: () -> Unit,
) {
    // The border uses the same 16 dp shape as the clip. Because clickable comes before padding,
    // the 12 dp padding is part of the card's touch area.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(UpPanel)
            .border(1.dp, if (isBoosted) UpGood else UpLine, RoundedCornerShape(16.dp))
            .clickable(onClick = onOpen).padding(12.dp),
    ) {
        // The icon is 48 dp, so its corners are 12 dp.
        AppIcon(app, 48.dp)
        Spacer(Modifier.height(10.dp))
        Text(
            app.label, color = UpText, fontSize = 14.sp, fontFamily = type.sans, fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        Spacer(Modifier.height(10.dp))
        // toggleable discards the new value and just calls onToggleBoost. Role.Switch tells
        // accessibility services that the strip is a switch. Taps on the strip are handled here
        // and do not reach the card's onOpen.
        Box(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(if (isBoosted) BoostOnGradient else BoostOffGradient)
                .toggleable(value = isBoosted, role = Role.Switch, onValueChange = { onToggleBoost() })
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (isBoosted) "Буст включён" else "Включить буст",
                color = Color.White, fontSize = 12.sp, fontFamily = type.display, fontWeight = FontWeight.Bold,
            )
        }
    }
}
