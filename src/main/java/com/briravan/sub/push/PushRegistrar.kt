/*
 * Saves each push token it is given and, only when a site session is stored, sends the token with
 * that session to the site on a background IO coroutine, logging the failure instead of throwing.
 */
package com.briravan.sub.push

import android.content.Context
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.ApiFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Keeps the RuStore push token and hands it to the site for the signed-in account. */
object PushRegistrar {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun register(context: Context, token: String) {
        val prefs = context.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE)
        // Saved before the session check, so a token that arrives while signed out is still kept
        // in preferences.
        prefs.edit().putString("push_token", token).apply()
        val session = prefs.getString("site_token", null)
        if (session.isNullOrBlank()) return
        scope.launch {
            runCatching { ApiFactory.create(NoticeWorker.API_BASE_URL).registerPushToken(session, token) }
                .onFailure { MagicLog.e("PushRegistrar", "push token not sent: ${it.message}") }
        }
    }
}
