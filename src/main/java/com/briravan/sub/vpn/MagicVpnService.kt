package com.briravan.sub.vpn

// Оборачивает любую ошибку в короткое понятное сообщение для пользователя
private fun Throwable.toUserMessage(): String {
    val msg = message.orEmpty()
    // The first match wins, so a timeout message that mentions HTTP gets the timeout text.
    return when {
        msg.contains("Job was cancelled", ignoreCase = true) -> {
            "Подключение было прервано. Нажмите «Переподключить» еще раз."
        }
        msg.contains("Illegal character", ignoreCase = true) -> {
            "Не удалось прочитать один из ключей подписки. Обновите подписку или попробуйте другую локацию."
        }
        msg.contains("timeout", ignoreCase = true) -> {
            "Сервер подписки не ответил вовремя. Проверьте интернет и попробуйте еще раз."
        }
        // HTTP messages are shown whole, even beyond 160 characters.
        msg.contains("HTTP", ignoreCase = true) -> msg
        msg.isBlank() -> "Не удалось запустить VPN. Проверьте URL подписки и попробуйте снова."
        // длинные сообщения обрезаются до 160 символов
        else -> if (msg.length <= 160) msg else msg.take(157) + "..."
    }
}
