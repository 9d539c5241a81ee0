/*
 * Wraps content in MaterialTheme with appTypography. It picks the dark or light colour scheme from
 * the darkTheme flag, which defaults to the system setting.
 */
package com.briravan.sub.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Text on primary and on surfaces is white so it reads against the near-black background and
 * surfaces.
 */
private val DarkColors = darkColorScheme(
    primary = BluePrimary,
    onPrimary = Color.White,
    secondary = BlueAccent,
    tertiary = Blue,
    background = BgBlack,
    surface = SurfaceDark,
    onSurface = Color.White,
    error = Orange
)

/**
 * Sets no on-colours, so text and icon colours fall back to lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = BluePrimary,
    secondary = BlueAccent,
    tertiary = Blue,
    background = Color.White,
    surface = Color.White,
    error = Orange
)

@Composable
fun BriraVanSubTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = appTypography,
        content = content
    )
}
