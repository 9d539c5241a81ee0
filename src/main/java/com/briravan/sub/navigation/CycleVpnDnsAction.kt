/*
 * Packages DNS-mode cycling as a no-argument callback that forwards the captured preferences,
 * context, DNS-mode state, scope and snackbar state to cycleVpnDns.
 */
package com.briravan.sub.navigation

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CycleVpnDnsAction(
  private val prefs: SharedPreferences,
  private val context: Context,
  private val vpnDnsMode: MutableState<String>,
  private val scope: CoroutineScope,
  private val snackbarHostState: SnackbarHostState,
  private val lastSnackbarMessage: MutableState<String?>,
  private val lastSnackbarAt: MutableState<Long>,
) : () -> Unit {
  /**
   * The same vpnDnsMode holder is passed on every call, so cycleVpnDns always sees its current
   * value rather than a copy taken at construction.
   */
  override fun invoke() = cycleVpnDns(
    prefs = prefs,
    context = context,
    vpnDnsMode = vpnDnsMode,
    scope = scope,
    snackbarHostState = snackbarHostState,
    lastSnackbarMessage = lastSnackbarMessage,
    lastSnackbarAt = lastSnackbarAt,
  )
}
