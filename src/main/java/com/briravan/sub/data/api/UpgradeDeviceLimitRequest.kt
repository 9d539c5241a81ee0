/*
 * Identifies, by Long database id, the subscription whose device limit is to be upgraded.
 */
package com.briravan.sub.data.api

data class UpgradeDeviceLimitRequest(
    val subscription_db_id: Long
)
