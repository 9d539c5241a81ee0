/*
 * Signs the user in with the code in cleanUrl and stores the result in state that is shared with
 * the caller. First, mobileAuth must return a session token. Then the site profile is loaded, and
 * the first usable subscription key decides between two branches: subscribed and not subscribed.
 * Both branches write the token and balance to SharedPreferences, show a snackbar and move from
 * LOGIN to HOME. Any failure ends in authError instead. authLoading is cleared on every exit path.
 */
package com.briravan.sub.navigation

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.briravan.sub.data.api.ApiService
import com.briravan.sub.data.api.MobileAuthRequest
import com.briravan.sub.push.PushRegistrar
import com.briravan.sub.vpn.MagicVpnNodeInfo
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * invoke returns no result; its outcome is the writes it makes into these MutableState fields and
 * prefs.
 */
internal class AuthSubmitLambda(
    private val api: ApiService,
    private val cleanUrl: String,
    private val prefs: SharedPreferences,
    private val navController: NavHostController,
    private val authError: MutableState<String?>,
    private val subscriptionUrl: MutableState<String>,
    private val sessionToken: MutableState<String>,
    private val profileUi: MutableState<ProfileUi?>,
    private val snackbarHostState: SnackbarHostState,
    private val lastSnackbarMessage: MutableState<String?>,
    private val lastSnackbarAt: MutableState<Long>,
    private val scope: CoroutineScope,
    private val availableNodes: MutableState<List<MagicVpnNodeInfo>>,
    private val context: Context,
    private val authLoading: MutableState<Boolean>,
) {
    /**
     * The two API calls run one after the other on the caller's coroutine, and the profile is
     * requested only once a non-blank token exists.
     */
    suspend operator fun invoke() {
        try {
            val auth = api.mobileAuth(MobileAuthRequest(cleanUrl))
            // A success flag with a null or blank token counts as failure, so it ends in the auth
            // error branch below.
            if (auth.success && !auth.session_token.isNullOrBlank()) {
                val profileResp = api.siteProfile(auth.session_token)
                if (profileResp.success) {
                    val ui = toProfileUi(profileResp, subscriptionUrl.value)
                    // Takes the first subscription with a non-null, non-blank key. For example,
                    // keys [null, "", "abc"] give "abc". A null or empty list gives null, which
                    // selects the no-subscription branch.
                    val key = profileResp.subscriptions.orEmpty().firstNotNullOfOrNull { s -> s.subscription_key?.takeIf { it.isNotBlank() } }
                    if (!key.isNullOrBlank()) {
                        // The state is set before navigating, so HOME starts with the new URL and
                        // token.
                        subscriptionUrl.value = key
                        sessionToken.value = auth.session_token
                        // The key overrides the profile's subscriptionKey.
                        // The snapshot is saved after this, so the stored
                        // copy holds the key.
                        profileUi.value = ui.copy(subscriptionKey = key)
                        saveProfileSnapshot(prefs, profileUi.value)
                        // apply() writes in the background; the same values kept in state are
                        // persisted here.
                        prefs.edit()
                            .putString("subscription_url", key)
                            .putString("site_token", auth.session_token)
                            .putString("balance_text", ui.balance)
                            .apply()
                        showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, "Вход выполнен")
                        // Removing LOGIN (inclusive) means Back from HOME does not return to
                        // login, and launchSingleTop avoids stacking a second HOME.
                        navController.navigate(Screen.HOME.route) {
                            popUpTo(Screen.LOGIN.route) { inclusive = true }
                            launchSingleTop = true
                        }
                        // Only this branch refreshes availableNodes, using the key as
                        // subReference.
                        refreshSubscriptionNodes(
                            scope = scope,
                            subscriptionUrl = subscriptionUrl,
                            nodesState = availableNodes,
                            context = context,
                            subReference = key
                        )
                    } else {
                        // The profile is forced to zero days, zero expiry and an empty key,
                        // whatever the server returned for those fields.
                        subscriptionUrl.value = ""
                        sessionToken.value = auth.session_token
                        profileUi.value = ui.copy(daysLeft = 0, nearestExpiry = "Нет активной подписки", expiresAt = 0L, subscriptionKey = "")
                        prefs.edit()
                            .remove("subscription_url")
                            .putString("site_token", auth.session_token)
                            .putString("balance_text", ui.balance)
                            .apply()
                        // In this branch no snapshot of the profile is saved; clearProfileSnapshot
                        // receives only the balance.
                        clearProfileSnapshot(prefs, ui.balance)
                        // Only this branch resets authError; the key branch leaves any earlier
                        // value in place.
                        authError.value = null
                        showSnackbarNow(
                            snackbarHostState,
                            lastSnackbarMessage,
                            lastSnackbarAt,
                            "В аккаунте нет активной подписки. Продлите доступ в профиле."
                        )
                        navController.navigate(Screen.HOME.route) {
                            popUpTo(Screen.LOGIN.route) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                    // The push token kept at start goes to the site for this account.
                    prefs.getString("push_token", null)?.let { PushRegistrar.register(context, it) }
                } else {
                    // When the profile fails, the token is neither kept in state nor persisted.
                    authError.value = profileResp.error ?: "Не удалось загрузить профиль"
                }
            } else {
                authError.value = auth.error ?: "Код недействителен или истек"
            }
        } catch (t: Throwable) {
            // Network and parsing failures land here. Their
            // message is shown in place of a server error;
            // a cancelled login is passed on.
            if (t is CancellationException) throw t
            // localizedMessage can be null, which is why a fixed fallback message follows it.
            authError.value = t.localizedMessage ?: "Не удалось войти"
        } finally {
            // This also runs after a rethrown cancellation, so the loading flag never stays set.
            authLoading.value = false
        }
    }
}
