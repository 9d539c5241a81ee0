/*
 * Adapts a per-app span function to the index-based form a lazy grid asks for by looking up each
 * index in items.
 */
package com.briravan.sub.up

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GamesSpan(
    private val span: Function2<LazyGridItemSpanScope, GameApp, GridItemSpan>,
    private val items: List<GameApp>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
