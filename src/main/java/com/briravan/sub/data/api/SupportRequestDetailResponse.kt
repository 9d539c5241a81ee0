/*
 * Wraps one support ticket's details; request and error default to null, so callers check both.
 */
package com.briravan.sub.data.api

data class SupportRequestDetailResponse(
    val success: Boolean,
    val request: SupportTicketDetail? = null,
    val error: String? = null
)
