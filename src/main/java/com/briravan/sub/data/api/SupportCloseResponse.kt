/*
 * Carries the result of closing a support request; every field except success defaults to null.
 */
package com.briravan.sub.data.api

data class SupportCloseResponse(
    val success: Boolean,
    val request_id: Int? = null,
    val message: String? = null,
    val error: String? = null
)
