/*
 * Maps a grid index to the key of that app in items.
 */
package com.briravan.sub.up

internal class GamesKey(
    private val key: Function1<GameApp, Any>,
    private val items: List<GameApp>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
