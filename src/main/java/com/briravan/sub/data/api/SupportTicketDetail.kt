/*
 * Describes one support ticket by its required id; the status, both timestamps, both message texts
 * and media_total are optional and default to null.
 */
package com.briravan.sub.data.api

data class SupportTicketDetail(
    val id: Int,
    val status: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val message_text: String? = null,
    val message_pretty: String? = null,
    val media_total: Int? = null
)
