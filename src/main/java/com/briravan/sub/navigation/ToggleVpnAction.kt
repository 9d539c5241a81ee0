/*
 * Turns the VPN toggle into a () -> Unit callback by capturing everything toggleVpn takes. That
 * covers the VPN state, the subscription and pending URLs, the permission launcher, the session
 * token, navigation, snackbar state and the selected location. Feature settings come in pairs, a
 * current holder and a pending holder, for kill switch, adaptive mode, Russian bypass, ad blocking
 * and compatibility mode. Both sides of each pair are forwarded.
 */
package com.briravan.sub.navigation

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.briravan.sub.vpn.MagicVpnUiState
import kotlinx.coroutines.CoroutineScope

internal class ToggleVpnAction(
  private val context: Context,
  private val vpnState: State<MagicVpnUiState>,
  private val subscriptionUrl: MutableState<String>,
  private val navController: NavHostController,
  private val vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
  private val sessionToken: MutableState<String>,
  private val scope: CoroutineScope,
  private val snackbarHostState: SnackbarHostState,
  private val lastSnackbarMessage: MutableState<String?>,
  private val lastSnackbarAt: MutableState<Long>,
  private val pendingVpnUrl: MutableState<String?>,
  private val killSwitch: MutableState<Boolean>,
  private val pendingKillSwitch: MutableState<Boolean>,
  private val adaptiveMode: MutableState<Boolean>,
  private val pendingAdaptiveMode: MutableState<Boolean>,
  private val russianBypass: MutableState<Boolean>,
  private val pendingRussianBypass: MutableState<Boolean>,
  private val adBlock: MutableState<Boolean>,
  private val pendingAdBlock: MutableState<Boolean>,
  private val compatibilityMode: MutableState<String>,
  private val pendingCompatibilityMode: MutableState<String>,
  private val selectedLocation: MutableState<String>,
) : () -> Unit {
  /**
   * All twenty-two arguments are forwarded by name as the same objects, so every MutableState
   * stays writable by toggleVpn. This class keeps no state of its own and adds no checks.
   */
  override fun invoke() = toggleVpn(
    context = context,
    vpnState = vpnState,
    subscriptionUrl = subscriptionUrl,
    navController = navController,
    vpnPermissionLauncher = vpnPermissionLauncher,
    sessionToken = sessionToken,
    scope = scope,
    snackbarHostState = snackbarHostState,
    lastSnackbarMessage = lastSnackbarMessage,
    lastSnackbarAt = lastSnackbarAt,
    pendingVpnUrl = pendingVpnUrl,
    killSwitch = killSwitch,
    pendingKillSwitch = pendingKillSwitch,
    adaptiveMode = adaptiveMode,
    pendingAdaptiveMode = pendingAdaptiveMode,
    russianBypass = russianBypass,
    pendingRussianBypass = pendingRussianBypass,
    adBlock = adBlock,
    pendingAdBlock = pendingAdBlock,
    compatibilityMode = compatibilityMode,
    pendingCompatibilityMode = pendingCompatibilityMode,
    selectedLocation = selectedLocation,
  )
}
