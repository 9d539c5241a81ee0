/*
 * Asks the server to raise one subscription's device limit and shows the outcome in a toast,
 * closing the sheet on success. A failure whose text mentions balance or funds also opens tariffs;
 * busy is reset on every path.
 */
package com.briravan.sub.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.briravan.sub.data.api.ApiService
import com.briravan.sub.data.api.UpgradeDeviceLimitRequest
import kotlin.text.Regex
import kotlin.text.RegexOption

suspend fun upgradeDeviceLimit(
    context: Context,
    onClose: () -> Unit,
    onOpenTariffs: () -> Unit,
    api: ApiService,
    sessionToken: String,
    subscriptionDbId: Long,
    curLimit: MutableState<Int>,
    busy: MutableState<Boolean>
) {
    val result = runCatching {
        api.upgradeDeviceLimit(
            sessionToken,
            UpgradeDeviceLimitRequest(subscriptionDbId)
        )
    }
    val body = result.getOrNull()?.body()
    if (result.getOrNull()?.isSuccessful == true && body?.success == true) {
        // Without new_limit the toast shows the current limit plus one, so 3 shows as 4, and
        // curLimit itself is left unchanged.
        val newLim = body.new_limit ?: (curLimit.value + 1)
        Toast.makeText(
            context,
            "Лимит увеличен до $newLim — переподключитесь",
            Toast.LENGTH_LONG
        ).show()
        onClose()
    } else {
        // The fallback text matches none of the regex stems below, so a thrown request never opens
        // tariffs.
        val msg = body?.error ?: "Не удалось поднять лимит"
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        // Если причина — недостаточно баланса, подсказываем, что это в «Тарифы».
        if (Regex("баланс|средств|недостат", RegexOption.IGNORE_CASE).containsMatchIn(msg)) {
            onOpenTariffs()
        }
    }
    busy.value = false
}
