/*
 * Per-app function that returns null for every app it is given.
 */
package com.briravan.sub.up

internal object AppPickerNullKey : Function1<GameApp, Any?> {
    override operator fun invoke(item: GameApp): Any? = null
}
