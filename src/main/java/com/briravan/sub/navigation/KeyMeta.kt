package com.briravan.sub.navigation

import androidx.compose.ui.graphics.Color

/**
 * Data-class equality compares all four fields, including color.
 */
internal data class KeyMeta(val code: String, val color: Color, val title: String, val hint: String)
