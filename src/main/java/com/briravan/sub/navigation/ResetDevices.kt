/*
 * Clears the device bindings of the current subscription through the API and reports the outcome
 * with snackbars. Unlike the device purchase, it changes no profile fields itself. A successful
 * reset only triggers a silent refresh from the site to pick up the new state. Failures show a
 * fixed message, except unauthorized errors, which go to the session-expired handler, and no
 * loading flag is touched here.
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

internal suspend fun resetDevices(
    api: ApiService,
    sessionToken: MutableState<String>,
    profile: MutableState<ProfileUi?>,
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
    scope: CoroutineScope,
    subscriptionUrl: MutableState<String>,
    context: Context,
    prefs: SharedPreferences,
    vpnState: State<MagicVpnUiState>,
    pendingVpnUrl: MutableState<String?>,
    expiredNoticeVisible: MutableState<Boolean>,
    navController: NavHostController
) {
    try {
        // Sends the same request type as the device purchase, carrying only the subscription id
        // from the profile, or from a default ProfileUi when none is loaded.
        val res = api.resetDevices(
            bearer = sessionToken.value,
            body = UpgradeDeviceLimitRequest((profile.value ?: ProfileUi()).subscriptionDbId)
        )
        val body = res.body()
        // Any server error text is ignored here, and every rejected or empty response shows the
        // same fixed message.
        if (!res.isSuccessful || body == null || !body.success) {
            showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, "Не удалось сбросить устройства")
            return
        }
        showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, "Привязки устройств сброшены")
        // Updating local state is left to this refresh, called with silent = true, because the
        // reset response is read only for its success flag.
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
        // Unauthorized errors end the flow here, so no generic error snackbar follows the
        // session-expired handling.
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
        // The exception's localized message, or a fixed text when it has none, goes through
        // toFriendlyNetworkError before it is shown.
        showSnackbarNow(
            snackbarHostState,
            lastSnackbarMessage,
            lastSnackbarAt,
            (e.localizedMessage ?: "Ошибка сброса").toFriendlyNetworkError()
        )
    }
}
