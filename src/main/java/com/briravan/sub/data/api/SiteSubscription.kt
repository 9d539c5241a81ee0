/*
 * Describes one subscription: its identifiers, expiry, key, connect address and device counts.
 */
package com.briravan.sub.data.api

/**
 * All fields are nullable with null defaults, so a partly filled instance is valid.
 */
data class SiteSubscription(
    val subscription_db_id: Long? = null,
    val sub_id: String? = null,
    val expiry: String? = null,
    val expiry_date: String? = null,
    val subscription_key: String? = null,
    val connect_url: String? = null,
    val device_limit: Int? = null,
    val device_used: Int? = null,
    val device_used_known: Boolean? = null,
    val device_limit_upgrade_price: Int? = null,
)
