/*
 * Builds a new boost set with the app's package toggled and passes it to onToggle.
 */
package com.briravan.sub.up

internal class GamesToggleClick(
    private val onToggle: (Set<String>) -> Unit,
    private val selected: Boolean,
    private val boostPkgs: Set<String>,
    private val app: GameApp,
) : Function0<Unit> {
    override fun invoke() {
      // For example, if the app is selected and the set is {a, b} with app b, the new set is {a}.
      onToggle(if (selected) boostPkgs - app.pkg else boostPkgs + app.pkg)
    }
}
