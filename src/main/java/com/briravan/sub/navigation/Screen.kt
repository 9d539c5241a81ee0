/*
 * Lists the app's screens as enum constants. Each constant pairs a route string with a Material
 * icon vector. Callers read route and icon directly, since the constants hold no logic.
 */
package com.briravan.sub.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Экраны приложения: маршрут и иконка */
internal enum class Screen(
    val route: String,
    val icon: ImageVector
) {
    /**
     * Declaration order sets each ordinal and the order of entries. Every route here is a distinct
     * lowercase string, so a route identifies exactly one screen.
     */
    LOGIN("login", Icons.Default.Key),
    LOCATIONS("locations", Icons.Default.Public),
    DEVICES("devices", Icons.Default.Devices),
    HOME("home", Icons.Default.Home),
    PROFILE("profile", Icons.Default.Person),
    SUPPORT("support", Icons.Default.BugReport),
    SETTINGS("settings", Icons.Default.Settings),
    HELP("help", Icons.Default.HelpOutline)
}
