/*
 * Shows a full-screen modal telling the user that the subscription's device limit is reached. It
 * lists the devices bound to the subscription and offers an upgrade action, an unbind-all action
 * and a close link. On first composition it fetches the device list, current limit and upgrade
 * price through the API service into remembered state that the layout reads, so the card first
 * shows placeholders and then redraws with server values. Both action buttons share one busy flag
 * and hand their work to suspend helpers launched in the composable's coroutine scope, passing
 * them the callbacks and state they may update.
 */
package com.briravan.sub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.briravan.sub.data.api.ApiFactory
import com.briravan.sub.data.api.DeviceInfo
import com.briravan.sub.ui.theme.TextMuted
import kotlinx.coroutines.launch

/**
 * Диалог превышения лимита устройств: список устройств подписки и действия
 * для повышения лимита или отвязки всех устройств.
 */
@Composable
fun DeviceLimitDialog(
    deviceLimit: Int,
    sessionToken: String,
    subscriptionDbId: Long,
    onOpenTariffs: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The service is created once per dialog instance and reused by the load effect and by both
    // button helpers.
    val service = remember { ApiFactory.create("https://api.example/") }

    // Starts empty and stays empty if loading is skipped or fails, which renders the "no devices"
    // message.
    val devices = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    // Лимит по умолчанию 3, если переданное значение не положительное.
    val curLimit = remember { mutableStateOf(if (deviceLimit > 0) deviceLimit else 3) }
    // Fallback upgrade price shown until a successful server response replaces it.
    val price = remember { mutableStateOf(50) }
    // True until the load effect finishes, whatever its outcome, so the list shows the loading
    // text first.
    val loading = remember { mutableStateOf(true) }
    // Shared guard for both action buttons, set true on tap before the helper coroutine starts, so
    // both buttons are disabled at the next recomposition.
    val busy = remember { mutableStateOf(false) }

    // Keyed on the id and the token, so the fetch reruns when either changes and is cancelled when
    // the dialog leaves composition.
    LaunchedEffect(subscriptionDbId, sessionToken) {
        // Without a positive id and a non-blank token there is nothing to request, so the list
        // stays empty and the default limit and price remain.
        if (subscriptionDbId <= 0L || sessionToken.isBlank()) {
            loading.value = false
            return@LaunchedEffect
        }
        // An exception, a null body and success == false all collapse to null, leaving devices,
        // limit and price unchanged with no error shown to the user.
        runCatching { service.getDevices(sessionToken, subscriptionDbId) }
            .getOrNull()
            ?.body()
            ?.takeIf { it.success }
            ?.let { body ->
                devices.value = body.devices ?: emptyList()
                // The server limit overrides the parameter, so the heading can change after
                // loading: passing 0 shows 3 at first, and a server limit of 5 then shows 5.
                curLimit.value = body.limit
                price.value = body.upgrade_price
            }
        loading.value = false
    }

    // Fixed palette for this dialog; stroke is white at 10% opacity and borders the device list.
    val accent = Color(0xFFFF6E6E)
    val bg = Color(0xFF1A1220)
    val bg2 = Color(0xFF120A16)
    val text = Color.White
    val dim = TextMuted
    val stroke = Color.White.copy(alpha = 0.10f)

    // Turning off the platform default width lets the content fill the whole window, so the box
    // below acts as a dimmed scrim.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Tapping the scrim closes the dialog, and the null indication keeps a ripple from
        // covering the screen.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xC7040910))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The card's no-op clickable consumes taps inside it, so they do not fall through to
            // the scrim and close the dialog.
            Column(
                Modifier
                    .padding(horizontal = 22.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Brush.verticalGradient(listOf(bg, bg2)))
                    .border(1.dp, accent.copy(alpha = 0.28f), RoundedCornerShape(24.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { /* поглощает клики */ },
                    )
                    .padding(22.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // A 999.dp corner radius exceeds half the badge height, which gives the badge a
                // capsule shape.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(accent.copy(alpha = 0.16f))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "ЛИМИТ УСТРОЙСТВ",
                        color = Color(0xFFFF9D9D),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                }

                // Reads curLimit, so the number updates after the load or after the upgrade helper
                // changes it.
                Text(
                    "Достигнут лимит устройств (${curLimit.value})",
                    color = text,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp,
                    modifier = Modifier.padding(top = 12.dp),
                )
                Text(
                    "Это устройство сверх лимита, подключение недоступно. " +
                        "Поднимите лимит или отвяжите лишние устройства — и переподключитесь.",
                    color = Color(0xFFE0C9D3),
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )

                // Height is capped at 180.dp and the column scrolls, so a long device list does
                // not push the buttons off the card.
                Column(
                    Modifier
                        .padding(top = 14.dp)
                        .fillMaxWidth()
                        .heightIn(max = 180.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .border(1.dp, stroke, RoundedCornerShape(16.dp))
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Loading is checked first, so the empty list that exists during the fetch
                    // shows the loading text rather than the "no devices" message.
                    if (loading.value) {
                        Text(
                            "Загружаем устройства…",
                            color = dim,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(14.dp),
                        )
                    } else if (devices.value.isEmpty()) {
                        Text(
                            "Устройств не найдено",
                            color = dim,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(14.dp),
                        )
                    } else {
                        devices.value.forEachIndexed { index, d ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 9.dp),
                            ) {
                                // The title falls back from a non-blank label to the model, then
                                // the OS, then a generic word. For example, a blank label with a
                                // null model and OS Android gives "Android". Only the label is
                                // checked for blankness; a blank model is shown as is.
                                Text(
                                    d.label?.takeIf { it.isNotBlank() } ?: d.device_model ?: d.device_os ?: "Устройство",
                                    color = text,
                                    fontSize = 13.sp,
                                )
                                // Only non-null parts are joined: Android with version 14 gives
                                // "Android · 14", and both null gives an empty line.
                                Text(
                                    listOfNotNull(d.device_os, d.os_version).joinToString(" · "),
                                    color = Color(0xFF8A8090),
                                    fontSize = 11.sp,
                                )
                            }
                            // Dividers go only between rows, so three devices produce two lines.
                            if (index != devices.value.lastIndex) {
                                // Equal minimum and maximum heights make this a fixed 1.dp rule.
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 14.dp)
                                        .background(Color.White.copy(alpha = 0.06f))
                                        .heightIn(min = 1.dp, max = 1.dp),
                                )
                            }
                        }
                    }
                }

                // Both action buttons are disabled while busy or without a positive subscription
                // id, which matches the guard in the load effect.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.horizontalGradient(listOf(Color(0xFF0E9F6E), Color(0xFF21C78A))),
                        )
                        .clickable(enabled = !busy.value && subscriptionDbId > 0L) {
                            // Set synchronously in the click handler so that a quick second tap
                            // finds the button disabled. The helper receives busy and curLimit
                            // along with both callbacks.
                            busy.value = true
                            scope.launch {
                                upgradeDeviceLimit(context, onClose, onOpenTariffs, service, sessionToken, subscriptionDbId, curLimit, busy)
                            }
                        }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the default 50 until a loaded price replaces it.
                    Text(
                        "Поднять лимит +1 за ${price.value} ₽",
                        color = text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.horizontalGradient(listOf(Color(0xFF2B6CD9), Color(0xFF529EF4))),
                        )
                        .clickable(enabled = !busy.value && subscriptionDbId > 0L) {
                            busy.value = true
                            // Uses the same busy handshake as the upgrade button; this helper gets
                            // neither the tariff callback nor the limit state.
                            scope.launch { resetDevices(context, onClose, service, sessionToken, subscriptionDbId, busy) }
                        }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Отвязать все устройства",
                        color = text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Text(
                    "Поднять лимит также можно на сайте portal.example, в Telegram @example_bot или в MAX.",
                    color = Color(0xFF9A8F97),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp),
                )

                // The close link has no busy check, so it stays available while an action runs.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(onClick = onClose)
                        .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Закрыть", color = dim, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
