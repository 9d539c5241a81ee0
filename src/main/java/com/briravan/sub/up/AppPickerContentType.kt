/*
 * Maps a grid index to the content type of that app in items.
 */
package com.briravan.sub.up

internal class AppPickerContentType(
    private val contentType: Function1<GameApp, Any?>,
    private val items: List<GameApp>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
