/*
 * Loads the signed-in user's support tickets on demand. Invoking the object checks the session
 * token and, when one is present, hands the captured scope, API client, ticket, loading and error
 * holders and snackbar state to loadSupportTickets. The class declares an operator invoke rather
 * than implementing a function type. Callers can write action(), but cannot pass the object where
 * a () -> Unit is expected without wrapping it.
 */
package com.briravan.sub.navigation

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.briravan.sub.data.api.ApiService
import com.briravan.sub.data.api.SupportTicketDetail
import com.briravan.sub.data.api.SupportTicketItem
import kotlinx.coroutines.CoroutineScope

internal class LoadSupportTicketsAction(
  private val sessionToken: MutableState<String>,
  private val scope: CoroutineScope,
  private val supportError: MutableState<String?>,
  private val supportTickets: MutableState<List<SupportTicketItem>>,
  private val supportSelectedTicket: MutableState<SupportTicketDetail?>,
  private val supportLoading: MutableState<Boolean>,
  private val api: ApiService,
  private val prefs: SharedPreferences,
  private val context: Context,
  private val navController: NavHostController,
  private val snackbarHostState: SnackbarHostState,
  private val lastSnackbarMessage: MutableState<String?>,
  private val lastSnackbarAt: MutableState<Long>,
) {
  operator fun invoke() {
    // Only signed-in users have tickets to load.
    if (sessionToken.value.isBlank()) return
    // forceRefresh is fixed to false on this path, so this entry point never requests a forced
    // reload.
    loadSupportTickets(
      scope = scope,
      sessionToken = sessionToken,
      supportError = supportError,
      supportTickets = supportTickets,
      supportSelectedTicket = supportSelectedTicket,
      supportLoading = supportLoading,
      api = api,
      prefs = prefs,
      context = context,
      navController = navController,
      snackbarHostState = snackbarHostState,
      lastSnackbarMessage = lastSnackbarMessage,
      lastSnackbarAt = lastSnackbarAt,
      forceRefresh = false,
    )
  }
}
