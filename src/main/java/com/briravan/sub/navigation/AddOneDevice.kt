/*
 * Buys one extra device slot for the current subscription through the API and shows the result in
 * the profile state. On success it patches the cached profile locally, saves that snapshot, shows
 * a confirmation and then asks for a silent refresh from the site. A rejected response shows the
 * server's error text or a parsed one. An unauthorized failure goes to the session-expired handler
 * instead of a snackbar, and the loading flag is cleared on every exit.
 */
package com.briravan.sub.navigation

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.briravan.sub.data.api.ApiService
import com.briravan.sub.data.api.UpgradeDeviceLimitRequest
import com.briravan.sub.vpn.MagicVpnUiState

import kotlinx.coroutines.CoroutineScope

internal suspend fun addOneDevice(
    api: ApiService,
    sessionToken: MutableState<String>,
    profile: MutableState<ProfileUi?>,
    prefs: SharedPreferences,
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
    scope: CoroutineScope,
    subscriptionUrl: MutableState<String>,
    context: Context,
    vpnState: State<MagicVpnUiState>,
    pendingVpnUrl: MutableState<String?>,
    expiredNoticeVisible: MutableState<Boolean>,
    navController: NavHostController,
    upgradeLoading: MutableState<Boolean>
) {
    try {
        // When no profile is loaded, a default ProfileUi supplies the subscription id sent in the
        // request.
        val res = api.upgradeDeviceLimit(
            bearer = sessionToken.value,
            body = UpgradeDeviceLimitRequest((profile.value ?: ProfileUi()).subscriptionDbId)
        )
        val body = res.body()
        // A 2xx response whose body is missing or reports success = false is treated the same as
        // an HTTP error.
        if (!res.isSuccessful || body == null || !body.success) {
            // The body's own error text wins; otherwise the raw error body is parsed, with the
            // fixed message as the fallback.
            val text = body?.error ?: apiErrorMessage(
                raw = res.errorBody()?.string().orEmpty(),
                fallback = "Не удалось купить +1 устройство"
            )
            showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, text)
            return
        }
        // A missing balance becomes 0.0, and toInt truncates the value for display, e.g. 149.9 is
        // shown as "149 ₽".
        val newBal = body.balance ?: 0.0
        val p = profile.value ?: ProfileUi()
        profile.value = p.copy(
            balance = "${newBal.toInt()} ₽",
            deviceLimit = body.new_limit ?: (p.deviceLimit + 1)
        )
        // The locally patched profile is saved right away, before the site refresh runs.
        saveProfileSnapshot(prefs, profile.value)
        showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, "+1 устройство добавлено")
        refreshProfileFromSite(
            scope = scope,
            sessionToken = sessionToken,
            api = api,
            subscriptionUrl = subscriptionUrl,
            profileUi = profile,
            context = context,
            prefs = prefs,
            vpnState = vpnState,
            pendingVpnUrl = pendingVpnUrl,
            expiredNoticeVisible = expiredNoticeVisible,
            snackbarHostState = snackbarHostState,
            lastSnackbarMessage = lastSnackbarMessage,
            lastSnackbarAt = lastSnackbarAt,
            navController = navController,
            silent = true
        )
    } catch (e: Throwable) {
        // Session expiry returns early, so the generic error snackbar below is not shown as well.
        if (isSiteUnauthorized(e)) {
            handleSiteSessionExpired(
                prefs = prefs,
                navController = navController,
                sessionToken = sessionToken,
                scope = scope,
                snackbarHostState = snackbarHostState,
                lastSnackbarMessage = lastSnackbarMessage,
                lastSnackbarAt = lastSnackbarAt
            )
            return
        }
        showSnackbarNow(
            snackbarHostState,
            lastSnackbarMessage,
            lastSnackbarAt,
            (e.localizedMessage ?: "Ошибка покупки устройства").toFriendlyNetworkError()
        )
    } finally {
        // Runs after the early returns and after exceptions too, so the loading indicator is
        // always switched off.
        upgradeLoading.value = false
    }
}
