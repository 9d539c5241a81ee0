/*
 * Immutable price plan holding an id, month count, whole-number price and display subtitle.
 */
package com.briravan.sub.data.model

data class Tariff(
    val id: Int,
    val months: Int,
    val price: Int,
    val subtitle: String
)
