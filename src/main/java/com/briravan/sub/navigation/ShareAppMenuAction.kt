/*
 * A second () -> Unit wrapper around shareApp, capturing the same six values as ShareAppAction.
 * Nothing in this class marks the call as coming from a menu.
 */
package com.briravan.sub.navigation

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShareAppMenuAction(
  private val profileUi: MutableState<ProfileUi?>,
  private val context: Context,
  private val scope: CoroutineScope,
  private val snackbarHostState: SnackbarHostState,
  private val lastSnackbarMessage: MutableState<String?>,
  private val lastSnackbarAt: MutableState<Long>,
) : () -> Unit {
  /**
   * profileUi goes in as a holder, so shareApp sees whatever profile it holds at call time,
   * including null.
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
