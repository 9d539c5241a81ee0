/*
 * Lists four tabs in a fixed order, each pairing a Russian label with a filled Material icon.
 * Being private, the enum can only be used from this file.
 */
package com.briravan.sub.up

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.ui.graphics.vector.ImageVector

private enum class Tab(
    val label: String,
    val icon: ImageVector,
) {
    /**
     * Declaration order sets the ordinals and the order of entries, so HOME is 0 and PROFILE is 3.
     */
    HOME("Главная", Icons.Filled.Home),
    GAMES("Игры", Icons.Filled.SportsEsports),
    SERVICES("Сервисы", Icons.Filled.Widgets),
    PROFILE("Профиль", Icons.Filled.Person),
}
