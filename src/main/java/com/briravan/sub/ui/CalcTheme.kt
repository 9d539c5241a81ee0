package com.briravan.sub.ui

import androidx.compose.ui.graphics.Color

/**
 * Color set for a calculator skin.
 */
internal data class CalcTheme(
    val name: String,
    val bg: Color,
    val surface: Color,
    val digit: Color,
    val fn: Color,
    val op: Color,
    val accent: Color,
    val text: Color,
    val sub: Color,
    val opText: Color
)
