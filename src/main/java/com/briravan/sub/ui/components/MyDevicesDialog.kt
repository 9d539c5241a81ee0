/*
 * Shows the devices bound to one subscription in a sheet and lets the user clear all bindings in
 * two clicks. A LaunchedEffect fetches the list through the API service into local Compose state,
 * and the sheet renders that state as a loading line, an empty hint or one row per device. The
 * reset button first only arms a confirmation flag and then launches resetDevices on the
 * composition's coroutine scope, sharing the resetting holder with it. The success callback bumps
 * reloadTick, which restarts the effect and so refetches the list.
 */
package com.briravan.sub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.data.api.ApiFactory
import com.briravan.sub.data.api.DeviceInfo
import com.briravan.sub.ui.theme.BluePrimary
import com.briravan.sub.ui.theme.TextMuted
import kotlinx.coroutines.launch

/**
 * Список привязанных к подписке устройств + сброс привязок.
 * После сброса каждое устройство привяжется заново при следующем подключении.
 */
@Composable
fun MyDevicesDialog(
    sessionToken: String,
    subscriptionDbId: Long,
    onClose: () -> Unit,
    onChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the service is built once per composition of the dialog, not on every
    // recomposition.
    val service = remember { ApiFactory.create("https://sub-api.example/") }

    var devices by remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    var deviceLimit by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var confirmReset by remember { mutableStateOf(false) }
    // Kept as a MutableState holder rather than a delegated var so the same object can be passed
    // into resetDevices along with the button's enabled check.
    val resetting = remember { mutableStateOf(false) }
    // Never read for its value; it is only a key of the effect below, so each increment forces a
    // fresh fetch.
    var reloadTick by remember { mutableStateOf(0) }

    // Restarts whenever the subscription, the token or reloadTick changes, cancelling any fetch
    // still in flight.
    LaunchedEffect(subscriptionDbId, sessionToken, reloadTick) {
        loading = true
        // With no valid id or a blank token no request is sent, and the list keeps whatever it
        // held before (initially empty).
        if (subscriptionDbId <= 0 || sessionToken.isBlank()) {
            loading = false
            return@LaunchedEffect
        }
        // Any exception becomes null; a null response, a null body or success == false leaves
        // devices and deviceLimit as they were.
        val resp = runCatching { service.getDevices(sessionToken, subscriptionDbId) }.getOrNull()
        resp?.body()?.let { body ->
            if (body.success) {
                devices = body.devices ?: emptyList()
                deviceLimit = body.limit
            }
        }
        loading = false
    }

    MagicSheet(onClose = onClose) { compact ->
        SheetTitle(
            "Привязанные устройства",
            icon = { Text("📱", fontSize = 18.sp) },
            tone = SheetTone.Blue
        )
        SheetGap(6)
        // A limit of 0 means none was received, so 3 is shown instead: with 2 devices and limit 0
        // the text reads "2 из 3".
        SheetText(
            "${devices.size} из ${if (deviceLimit > 0) deviceLimit else 3} — привязано к этой " +
                "подписке.",
            small = compact
        )
        SheetGap(14)

        // Список устройств
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
        ) {
            // Loading is checked first, so during a reload the old list is hidden behind the
            // loading text.
            when {
                loading -> Text(
                    "Загрузка…",
                    color = TextMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                )
                devices.isEmpty() -> Text(
                    "Пока нет привязок.\nУстройство привяжется при первом подключении.",
                    color = TextMuted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                )
                else -> devices.forEachIndexed { idx, d ->
                    val os = (d.device_os ?: "").lowercase()
                    // Plain substring checks on the lowercased OS: "Windows 11" or "macOS" gives
                    // the desktop icon, while "Android" or "iOS" matches none and gives the phone
                    // icon.
                    val isDesktop = os.contains("win") ||
                        os.contains("mac") || os.contains("linux") || os.contains("pc")
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                    ) {
                        // Иконка
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(BluePrimary.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            val icon = if (isDesktop) "🖥" else "📱"
                            Text(icon, fontSize = 16.sp)
                        }
                        // Имя + платформа
                        Column(Modifier.weight(1f)) {
                            // A blank label is skipped, but the model and the OS are skipped only
                            // when null. For example, label " ", model null and OS "iOS" display
                            // as "iOS".
                            val name = d.label?.takeIf { it.isNotBlank() }
                                ?: d.device_model
                                ?: d.device_os
                                ?: "Устройство"
                            Text(
                                name,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // OS "Android" with version "14" gives "Android · 14". When both are
                            // null the string is empty and the first 10 characters of hwid are
                            // shown instead.
                            val sub = listOfNotNull(d.device_os, d.os_version)
                                .joinToString(" · ")
                            Text(
                                if (sub.isBlank()) d.hwid.take(10) else sub,
                                color = Color(0xFF8A93A5),
                                fontSize = 11.sp
                            )
                        }
                    }
                    // Dividers go only between rows, so 3 devices get 2 dividers.
                    if (idx < devices.size - 1) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp)
                                .heightIn(1.dp, 1.dp)
                                .background(Color.White.copy(alpha = 0.06f))
                        )
                    }
                }
            }
        }

        SheetGap(12)
        SheetText(
            if (confirmReset)
                "Сбросить все привязки? Каждое устройство привяжется заново " +
                    "при следующем подключении."
            else "Сброс освобождает место, когда сменили телефон или ПК.",
            small = compact
        )

        SheetStack {
            // Disabled while a reset is running, without a valid subscription id, or when there is
            // nothing to reset.
            SheetButton(
                text = if (confirmReset) "Точно сбросить" else "Сбросить привязки устройств",
                tone = SheetButtonTone.Danger,
                enabled = !resetting.value && subscriptionDbId > 0 && devices.isNotEmpty(),
                small = compact,
                onClick = {
                    if (!confirmReset) {
                        // The first click only switches the texts into confirmation mode, and the
                        // second click performs the reset.
                        confirmReset = true
                        return@SheetButton
                    }
                    resetting.value = true
                    scope.launch {
                        // On success the confirmation is cleared, reloadTick triggers the refetch
                        // effect, and the parent is told through onChanged.
                        resetDevices(context, {
                            confirmReset = false
                            reloadTick++ // перегрузить список
                            onChanged()
                        }, service, sessionToken, subscriptionDbId, resetting)
                    }
                }
            )
            // In confirmation mode this button backs out of the reset instead of closing the
            // sheet.
            SheetButton(
                text = if (confirmReset) "Отмена" else "Закрыть",
                tone = SheetButtonTone.Ghost,
                small = compact,
                onClick = {
                    if (confirmReset) confirmReset = false else onClose()
                }
            )
        }
    }
}
