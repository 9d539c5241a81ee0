package com.briravan.sub.navigation

import androidx.compose.ui.graphics.Color

/**
 * File-private; data-class equality compares all four fields, including color.
 */
private data class KeyMeta(val code: String, val color: Color, val title: String, val hint: String)
