package com.briravan.sub.ui

/** Unit used in converter — name + ratio to the category's base unit. */
internal data class ConvUnit(val name: String, val toBase: Double)
