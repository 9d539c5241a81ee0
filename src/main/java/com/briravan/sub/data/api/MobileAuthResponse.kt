/*
 * Login result; success has no default, while the other fields default to null.
 */
package com.briravan.sub.data.api

data class MobileAuthResponse(
    val success: Boolean,
    val user_id: Long? = null,
    val session_token: String? = null,
    val error: String? = null
)
