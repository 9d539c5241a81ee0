/*
 * Click handler that passes the app's package name to onOpen.
 */
package com.briravan.sub.up

internal class GamesOpenClick(
    private val onOpen: (String) -> Unit,
    private val app: GameApp,
) : Function0<Unit> {
    override fun invoke() {
      onOpen(app.pkg)
    }
}
