/*
 * Holds a location's code, color, title, ping as text, and a premium flag that defaults to false.
 */
package com.briravan.sub.navigation

import androidx.compose.ui.graphics.Color

internal data class LocationItem(
    val code: String,
    val color: Color,
    val title: String,
    val ping: String,
    val premium: Boolean = false
)
