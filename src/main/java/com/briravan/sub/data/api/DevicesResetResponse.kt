/*
 * Reset result; success defaults to false and error to null.
 */
package com.briravan.sub.data.api

data class DevicesResetResponse(
    val success: Boolean = false,
    val error: String? = null
)
