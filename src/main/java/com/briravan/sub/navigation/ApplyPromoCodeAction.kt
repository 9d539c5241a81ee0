/*
 * Wraps promo-code redemption as a (String) -> Unit value, so a screen can take one callback
 * instead of sixteen separate holders and services. The constructor captures the coroutine scope,
 * API client, preferences, context, navigation controller and the Compose state holders. Each call
 * forwards all of them unchanged, together with the entered code, to applyPromoCode.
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

internal class ApplyPromoCodeAction(
  private val scope: CoroutineScope,
  private val promoStatus: MutableState<String>,
  private val snackbarHostState: SnackbarHostState,
  private val lastSnackbarMessage: MutableState<String?>,
  private val lastSnackbarAt: MutableState<Long>,
  private val navController: NavHostController,
  private val sessionToken: MutableState<String>,
  private val promoLoading: MutableState<Boolean>,
  private val api: ApiService,
  private val subscriptionUrl: MutableState<String>,
  private val profileUi: MutableState<ProfileUi?>,
  private val context: Context,
  private val prefs: SharedPreferences,
  private val vpnState: State<MagicVpnUiState>,
  private val pendingVpnUrl: MutableState<String?>,
  private val expiredNoticeVisible: MutableState<Boolean>,
) : (String) -> Unit {
  /**
   * The holders are passed as objects, not as their values. applyPromoCode therefore reads and
   * writes whatever they contain at the moment of the call. The code string arrives as entered,
   * with no trimming or blank check here.
   */
  override fun invoke(code: String) = applyPromoCode(
    scope = scope,
    promoStatus = promoStatus,
    snackbarHostState = snackbarHostState,
    lastSnackbarMessage = lastSnackbarMessage,
    lastSnackbarAt = lastSnackbarAt,
    navController = navController,
    sessionToken = sessionToken,
    promoLoading = promoLoading,
    api = api,
    subscriptionUrl = subscriptionUrl,
    profileUi = profileUi,
    context = context,
    prefs = prefs,
    vpnState = vpnState,
    pendingVpnUrl = pendingVpnUrl,
    expiredNoticeVisible = expiredNoticeVisible,
    code = code,
  )
}
