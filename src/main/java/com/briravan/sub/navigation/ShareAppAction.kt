/*
 * Exposes app sharing as a () -> Unit callback. The profile state, context, scope and snackbar
 * holders are captured once and forwarded to shareApp on every call.
 */
package com.briravan.sub.navigation

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShareAppAction(
  private val profileUi: MutableState<ProfileUi?>,
  private val context: Context,
  private val scope: CoroutineScope,
  private val snackbarHostState: SnackbarHostState,
  private val lastSnackbarMessage: MutableState<String?>,
  private val lastSnackbarAt: MutableState<Long>,
) : () -> Unit {
  /**
   * Builds exactly the same call as ShareAppMenuAction, so both entry points behave identically.
   */
  override fun invoke() = shareApp(
    profileUi = profileUi,
    context = context,
    scope = scope,
    snackbarHostState = snackbarHostState,
    lastSnackbarMessage = lastSnackbarMessage,
    lastSnackbarAt = lastSnackbarAt,
  )
}
