/*
 * Renders the devices tab of the current subscription and runs its device actions. The screen
 * keeps a local device list that a LaunchedEffect loads from getDevices. The list reloads whenever
 * the session token, the profile or a local reloadTick counter changes, and the +1, reset and
 * devices-dialog paths bump reloadTick after their action so the list follows. NavGraphState
 * supplies the API, profile, scope, prefs and navigation, which the screen hands on to
 * addOneDevice, resetDevices and refreshProfileFromSite. DeviceLimitPrompt adds the dialog that
 * MagicVpnState raises on the device limit, and openTariffs routes the dialogs to PROFILE.
 */
package com.briravan.sub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.data.api.DeviceInfo
import com.briravan.sub.ui.components.DeviceLimitDialog
import com.briravan.sub.ui.components.MyDevicesDialog
import com.briravan.sub.ui.theme.CardDark
import com.briravan.sub.vpn.MagicVpnState
import kotlinx.coroutines.launch

/**
 * The devices of the current subscription: limit, used count and +1 price from the profile, the
 * bound devices from the site, +1 device and reset bindings (asked first).
 */
@Composable
internal fun DevicesRoute(state: NavGraphState) {
    // Falls back to a default ProfileUi, so the card can render before the profile arrives.
    val profile = state.profileUi.value ?: ProfileUi()
    // null means still loading and shows "Загрузка…"; an empty list means no bindings. The effect
    // sets one or the other, and a failed load leaves the previous value in place.
    var devices by remember { mutableStateOf<List<DeviceInfo>?>(null) }
    // Only bumped after an action, so the load effect reruns even when the profile it keys on has
    // not changed.
    var reloadTick by remember { mutableIntStateOf(0) }
    var confirmReset by remember { mutableStateOf(false) }
    var myDevicesOpen by remember { mutableStateOf(false) }
    // A changed profile (after +1, a reset or a refresh) or a finished action reloads the list.
    LaunchedEffect(state.sessionToken.value, profile, reloadTick) {
        // With no subscription id or no token there is nothing to ask for, so the list shows as
        // empty rather than loading.
        if (profile.subscriptionDbId <= 0L || state.sessionToken.value.isBlank()) {
            devices = emptyList()
            return@LaunchedEffect
        }
        // runCatching absorbs network errors, and a reply with no body or success false is
        // dropped. Any failure therefore keeps the previous list. A success whose devices is null
        // becomes an empty list.
        runCatching { state.api.getDevices(state.sessionToken.value, profile.subscriptionDbId) }.getOrNull()
            ?.body()?.takeIf { it.success }?.let { devices = it.devices.orEmpty() }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = ComposableSingletons.devicesWordmark)
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(CardDark).padding(18.dp)) {
                Text("Лимит устройств: ${profile.deviceLimit}", color = Color.White, fontSize = 18.sp)
                // Prefers the fetched list's size over the profile's deviceUsed, so a fresh load
                // shows before the profile refreshes. For example, 2 listed devices with a limit
                // of 3 shows "Привязано: 2 из 3"; before the first load the profile count is used.
                if (profile.deviceUsedKnown) Text("Привязано: ${devices?.size ?: profile.deviceUsed} из ${profile.deviceLimit}", color = TextSoft, fontSize = 13.sp)
                Text("Баланс: ${profile.balance}", color = TextSoft, fontSize = 13.sp)
                // The flag is set before the coroutine starts, so the button is disabled and shows
                // a spinner from the first frame. The same flag goes into addOneDevice with the
                // rest of the state.
                Button(
                    onClick = {
                        state.upgradeLoading.value = true
                        state.scope.launch {
                            addOneDevice(
                                state.api, state.sessionToken, state.profileUi, state.prefs, state.snackbarHostState,
                                state.lastSnackbarMessage, state.lastSnackbarAt, state.scope, state.subscriptionUrl,
                                state.context, state.vpnState, state.pendingVpnUrl, state.expiredNoticeVisible,
                                state.navController, state.upgradeLoading,
                            )
                            // Runs only after addOneDevice returns, so the list is fetched again
                            // once the action is over.
                            reloadTick++
                        }
                    },
                    enabled = !state.upgradeLoading.value && profile.subscriptionDbId > 0L,
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp).height(50.dp),
                ) {
                    // The spinner replaces the price text for as long as upgradeLoading stays
                    // true.
                    if (state.upgradeLoading.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Text("+1 устройство за ${profile.deviceUpgradePrice} ₽")
                    }
                }
                // Reset only opens the confirmation. The request itself runs from the dialog's
                // confirm button.
                OutlinedButton(
                    onClick = { confirmReset = true },
                    enabled = profile.subscriptionDbId > 0L,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) { Text("Сбросить привязки") }
                TextButton(onClick = { myDevicesOpen = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Мои устройства", color = MagicBlue)
                }
            }
        }
        item { SectionTitle("Привязанные устройства") }
        // Copied into a local val so that when can smart-cast it; a delegated state property
        // cannot be smart-cast.
        val list = devices
        when {
            list == null -> item { Text("Загрузка…", color = TextSoft, fontSize = 13.sp) }
            list.isEmpty() -> item { EmptyHint("Пока нет привязок", "Устройство привяжется при первом подключении.") }
            else -> items(list) { d ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardDark).padding(14.dp)) {
                    // The title falls back from a non-blank label, to the device model, to the OS,
                    // and finally to a generic word.
                    Text(d.label?.takeIf { it.isNotBlank() } ?: d.device_model ?: d.device_os ?: "Устройство", color = Color.White, fontSize = 14.sp)
                    // Joins the OS and its version with " · ". When both are null the join is
                    // blank, and the first 10 characters of the hwid show instead.
                    Text(listOfNotNull(d.device_os, d.os_version).joinToString(" · ").ifBlank { d.hwid.take(10) }, color = TextSoft, fontSize = 11.sp)
                }
            }
        }
        item(content = ComposableSingletons.devicesAdBanner)
    }
    if (confirmReset) {
        // confirmReset is cleared before the launch, so the dialog closes while the reset request
        // runs.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset = false
                        state.scope.launch {
                            resetDevices(
                                state.api, state.sessionToken, state.profileUi, state.snackbarHostState,
                                state.lastSnackbarMessage, state.lastSnackbarAt, state.scope, state.subscriptionUrl,
                                state.context, state.prefs, state.vpnState, state.pendingVpnUrl,
                                state.expiredNoticeVisible, state.navController,
                            )
                            // Bumped after resetDevices returns, so the emptied bindings show on
                            // this screen.
                            reloadTick++
                        }
                    },
                    content = ComposableSingletons.resetDevicesConfirmText,
                )
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }, content = ComposableSingletons.resetDevicesCancelText) },
            title = ComposableSingletons.resetDevicesTitle,
            text = ComposableSingletons.resetDevicesMessage,
        )
    }
    if (myDevicesOpen) {
        // A change made inside the dialog refreshes both the profile (silently) and the local
        // list.
        MyDevicesDialog(
            sessionToken = state.sessionToken.value,
            subscriptionDbId = profile.subscriptionDbId,
            onClose = { myDevicesOpen = false },
            onChanged = {
                refreshProfileSilently(state)
                reloadTick++
            },
        )
    }
    // Placed here so a limit reported while this tab is open pops up on it as well.
    DeviceLimitPrompt(state)
}

/**
 * The device-limit dialog, open while the VPN reports the limit (on HOME and DEVICES). Its +1 and
 * reset run the ui/components helpers; closing it refreshes the profile silently.
 */
@Composable
internal fun DeviceLimitPrompt(state: NavGraphState) {
    // collectAsState recomposes this function whenever MagicVpnState.deviceLimit changes; a null
    // value shows no dialog.
    val deviceLimit by MagicVpnState.deviceLimit.collectAsState()
    // Both exits clear the limit in MagicVpnState first, so the dialog does not reappear on the
    // next recomposition.
    deviceLimit?.let { limit ->
        DeviceLimitDialog(
            deviceLimit = limit,
            sessionToken = state.sessionToken.value,
            subscriptionDbId = state.profileUi.value?.subscriptionDbId ?: 0L,
            onOpenTariffs = {
                MagicVpnState.clearDeviceLimit()
                openTariffs(state)
            },
            onClose = {
                MagicVpnState.clearDeviceLimit()
                refreshProfileSilently(state)
            },
        )
    }
}

// The device dialogs' way to the tariffs: PROFILE opens its tariffs when it sees the request.
internal fun openTariffs(state: NavGraphState) {
    // The flag is set before the tab switch, so it is already true when PROFILE composes and
    // checks it.
    state.tariffsRequested.value = true
    state.navController.openTab(Screen.PROFILE.route)
}

/**
 * Bundles refreshProfileFromSite's long argument list with silent = true, for the dialog callbacks
 * on this screen.
 */
private fun refreshProfileSilently(state: NavGraphState) = refreshProfileFromSite(
    state.scope, state.sessionToken, state.api, state.subscriptionUrl, state.profileUi, state.context,
    state.prefs, state.vpnState, state.pendingVpnUrl, state.expiredNoticeVisible, state.snackbarHostState,
    state.lastSnackbarMessage, state.lastSnackbarAt, state.navController, silent = true
)
