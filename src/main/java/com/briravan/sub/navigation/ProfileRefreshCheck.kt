/*
 * Decides whether a silent profile refresh may start, then hands all of its held references to
 * refreshProfileFromSite with silent set to true. It keeps no state of its own: every field is
 * shared with the caller and read at call time, so the check always sees current values.
 */
package com.briravan.sub.navigation

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.briravan.sub.data.api.ApiService
import com.briravan.sub.vpn.MagicVpnUiState
import kotlinx.coroutines.CoroutineScope

internal class ProfileRefreshCheck(
    private val sessionToken: MutableState<String>,
    private val profileUi: MutableState<ProfileUi?>,
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val subscriptionUrl: MutableState<String>,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val vpnState: State<MagicVpnUiState>,
    private val pendingVpnUrl: MutableState<String?>,
    private val expiredNoticeVisible: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val lastSnackbarMessage: MutableState<String?>,
    private val lastSnackbarAt: MutableState<Long>,
    private val navController: NavHostController,
) {
    /**
     * Not a suspend function; it only decides and delegates, with the work tied to the given
     * scope. For example, a null profile counts as id 0L and is skipped. A blank token such as "
     * " is also skipped. Token "t" with subscriptionDbId 5 starts the refresh.
     */
    operator fun invoke() {
        if (sessionToken.value.isNotBlank() && (profileUi.value?.subscriptionDbId ?: 0L) > 0L) {
            refreshProfileFromSite(
                scope = scope,
                sessionToken = sessionToken,
                api = api,
                subscriptionUrl = subscriptionUrl,
                profileUi = profileUi,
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
        }
    }
}
