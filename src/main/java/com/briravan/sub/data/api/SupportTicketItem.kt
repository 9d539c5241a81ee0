/*
 * Holds one support ticket summary: only id is required, and every other field defaults to null.
 */
package com.briravan.sub.data.api

data class SupportTicketItem(
    val id: Int,
    val status: String? = null,
    val status_hint: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val media_count: Int? = null,
    val problem_summary: String? = null,
    val message_preview: String? = null
)
