/*
 * Click handler that passes the picked app's package name to onPick.
 */
package com.briravan.sub.up

internal class AppPickerClick(
    private val onPick: (String) -> Unit,
    private val app: GameApp,
) : Function0<Unit> {
    override fun invoke() {
      onPick(app.pkg)
    }
}
