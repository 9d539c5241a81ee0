/*
 * Renders one lazy-grid cell as a GameCard for the app at the given index, with its boost state
 * read from the package set. Toggling passes onToggle a new set with that package removed or
 * added, and opening passes the app to onOpen. Both lambdas are remembered, so they stay stable
 * until their keys change.
 */
package com.briravan.sub.up

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Элемент сетки игр: карточка [GameCard] с переключением буста и открытием игры.
 */
internal class GameGridItem(
    private val items: List<GameApp>,
    private val boostPkgs: Set<String>,
    private val type: UpType,
    private val onToggle: (Set<String>) -> Unit,
    private val onOpen: (GameApp) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // An index outside items makes this lookup throw.
        val app = items[index]
        val isBoosted = boostPkgs.contains(app.pkg)
        // Переключение буста: убираем пакет из набора или добавляем его
        val onToggleStable = remember(onToggle, isBoosted, boostPkgs, app) {
            { onToggle(if (isBoosted) boostPkgs - app.pkg else boostPkgs + app.pkg) }
        }
        val onOpenStable = remember(onOpen, app) { { onOpen(app) } }
        GameCard(
            type = type,
            app = app,
            isBoosted = isBoosted,
            onToggleBoost = onToggleStable,
            onOpen = onOpenStable,
        )
    }
}
