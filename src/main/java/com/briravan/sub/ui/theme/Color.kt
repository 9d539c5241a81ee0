/*
 * Fixed opaque ARGB colours shared across the app; Theme.kt builds both of its colour schemes from
 * these values.
 */
package com.briravan.sub.ui.theme

import androidx.compose.ui.graphics.Color

val BgBlack = Color(0xFF05070D)       // app background
val SurfaceDark = Color(0xFF0B1018)
val CardDark = Color(0xFF151923)
val BluePrimary = Color(0xFF529EF4)
val BlueAccent = Color(0xFF8BC5FF)
val BlueDeep = Color(0xFF1D4ED8)
val TextPrimary = Color(0xFFFFFFFF)
val TextMuted = Color(0xFF9AA6B8)
val GreenSuccess = Color(0xFF21C78A)
/**
 * Both colour schemes in Theme.kt use this as their error colour.
 */
val Orange = Color(0xFFFFB454)
val RedDanger = Color(0xFFFF5F6D)

// Alias
val Blue = BluePrimary
