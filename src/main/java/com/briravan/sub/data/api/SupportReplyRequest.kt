/*
 * Body for a support reply: the message text plus a device label with a fixed default.
 */
package com.briravan.sub.data.api

data class SupportReplyRequest(
    val message: String,
    val device: String = "Android-приложение"
)
