/*
 * Holds a list of support tickets; items is nullable, so a missing list differs from an empty one.
 */
package com.briravan.sub.data.api

data class SupportRequestsResponse(
    val success: Boolean,
    val items: List<SupportTicketItem>? = null,
    val error: String? = null
)
