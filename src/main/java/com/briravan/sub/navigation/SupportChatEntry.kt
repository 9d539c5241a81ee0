/*
 * Holds one support chat message. The at timestamp defaults to empty and isStaff defaults to
 * false.
 */
package com.briravan.sub.navigation

internal data class SupportChatEntry(
    val author: String,
    val text: String,
    val at: String = "",
    val isStaff: Boolean = false
)
