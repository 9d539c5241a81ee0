/*
 * Asks the server to unlink devices from one subscription, reports the outcome in a long toast,
 * and calls onClose only on success; busy is reset on every path.
 */
package com.briravan.sub.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.briravan.sub.data.api.ApiService
import com.briravan.sub.data.api.UpgradeDeviceLimitRequest

suspend fun resetDevices(
    context: Context,
    onClose: () -> Unit,
    api: ApiService,
    sessionToken: String,
    subscriptionDbId: Long,
    busy: MutableState<Boolean>
) {
    val result = runCatching {
        api.resetDevices(
            sessionToken,
            UpgradeDeviceLimitRequest(subscriptionDbId)
        )
    }
    val body = result.getOrNull()?.body()
    // Success needs both an HTTP 2xx and success == true in the body, so a thrown request or a
    // null body goes to the else branch.
    if (result.getOrNull()?.isSuccessful == true && body?.success == true) {
        Toast.makeText(
            context,
            "Устройства отвязаны — переподключитесь",
            Toast.LENGTH_LONG
        ).show()
        onClose()
    } else {
        Toast.makeText(
            context,
            "Не удалось отвязать устройства",
            Toast.LENGTH_LONG
        ).show()
    }
    busy.value = false
}
