package com.briravan.sub.data.api

/**
 * The login code, subscription URL or key the user entered.
 */
data class MobileAuthRequest(
    val code: String
)
