/*
 * Immutable record of one subscription: id, days and end date as text, plus key and connect URLs.
 */
package com.briravan.sub.data.model

data class Subscription(
    val id: Int,
    val days: String,
    val endDate: String,
    val keyUrl: String,
    val connectUrl: String
)
