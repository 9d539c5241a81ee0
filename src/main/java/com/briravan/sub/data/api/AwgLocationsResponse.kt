/*
 * Wraps a list of AWG locations; success defaults to false, and locations and error default to
 * null.
 */
package com.briravan.sub.data.api

data class AwgLocationsResponse(
    val success: Boolean = false,
    val locations: List<AwgLocation>? = null,
    val error: String? = null
)
