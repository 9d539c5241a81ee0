/*
 * A notice whose id is required, while title, body and created_at default to null.
 */
package com.briravan.sub.data.api

data class SiteNotice(
    val id: Long,
    val title: String? = null,
    val body: String? = null,
    val created_at: String? = null
)
