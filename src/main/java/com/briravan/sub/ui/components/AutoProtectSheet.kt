/*
 * Renders a panel through MagicSheet that shows the current Wi-Fi name, offers to add it to a
 * saved list or to grant location access, and lists saved names with a remove action. All state
 * arrives as parameters and every action leaves through onTrustCurrent, onForget or onClose. The
 * caller must therefore update ssid, trusted or hasLocationPermission and recompose before any
 * change appears.
 */
package com.briravan.sub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.ui.theme.GreenSuccess
import com.briravan.sub.ui.theme.RedDanger
import com.briravan.sub.ui.theme.TextMuted

/**
 * Sheet for managing trusted Wi-Fi networks. The compact value from MagicSheet goes to the texts and
 * buttons so they shrink on small windows.
 */
@Composable
fun AutoProtectSheet(
    ssid: String?,
    trusted: List<String>,
    hasLocationPermission: Boolean,
    onTrustCurrent: () -> Unit,
    onForget: (String) -> Unit,
    onClose: () -> Unit,
) = MagicSheet(onClose = onClose) { compact ->
    SheetTitle(
        text = "Свои сети",
        icon = { Icon(Icons.Outlined.Wifi, null, tint = GreenSuccess, modifier = Modifier.size(28.dp)) },
        tone = SheetTone.Green,
    )
    SheetGap(6)
    // The explanation switches on hasLocationPermission alone. Without permission it says the
    // network name is unreadable, so protection starts on any Wi-Fi.
    SheetText(
        text = if (hasLocationPermission) {
            "В отмеченных сетях туннель сам не включается — это дом и работа. Во всех остальных защита поднимается автоматически."
        } else {
            "Пока нет разрешения на местоположение, Android не отдаёт имя сети — отличить домашнюю от чужой нечем, поэтому защита включается в любом Wi-Fi. Разрешение спрашивается один раз и больше ни для чего не нужно: само местоположение мы не собираем и никуда не отправляем."
        },
        centered = true, small = compact,
    )
    SheetGap(14)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF151D2A))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(
            when {
                // Branch order matters. A non-blank ssid is shown even without permission. With
                // permission, a null or blank ssid is read as being off Wi-Fi: ssid "" and
                // permission true gives the not-in-Wi-Fi line.
                !ssid.isNullOrBlank() -> "Сейчас вы в сети «$ssid»"
                hasLocationPermission -> "Телефон сейчас не в Wi-Fi"
                else -> "Имя текущей сети недоступно"
            },
            modifier = Modifier.fillMaxWidth(),
            color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp,
        )
    }

    SheetStack(true) {
        // Both labels call the same onTrustCurrent. The caller has to decide from its own state
        // whether to ask for permission or to save the current network.
        SheetButton(
            if (hasLocationPermission) "Считать эту сеть своей" else "Разрешить видеть имена сетей",
            onTrustCurrent,
            small = compact,
        )
    }

    // With an empty list, the heading and rows are skipped and only the two buttons remain.
    if (trusted.isNotEmpty()) {
        SheetGap(18)
        Text(
            "СВОИ СЕТИ",
            modifier = Modifier.fillMaxWidth(),
            color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
        )
        SheetGap(8)
        // Each row's 46dp height includes the bottom padding. Because the padding comes before
        // clip and background, the painted card is 40dp and the 6dp gap stays transparent.
        // onForget gets the name string, not a position, so duplicate names look identical to the
        // callback.
        trusted.forEach { trustedSsid ->
            Row(
                Modifier.fillMaxWidth().height(46.dp).padding(bottom = 6.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF151D2A))
                    .border(1.dp, Color(0xFF1E2D3D), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(trustedSsid, color = Color.White, fontSize = 13.sp)
                // Only this label is clickable, not the whole row.
                Text(
                    "Забыть", color = RedDanger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { onForget(trustedSsid) },
                )
            }
        }
    }

    SheetStack(true) {
        SheetButton("Закрыть", onClose, tone = SheetButtonTone.Ghost, small = compact)
    }
}
