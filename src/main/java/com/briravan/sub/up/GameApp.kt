/*
 * Value record for one app, whose icon may be null and isGame marks games.
 */
package com.briravan.sub.up

import androidx.compose.ui.graphics.ImageBitmap

data class GameApp(
    val pkg: String,
    val label: String,
    val icon: ImageBitmap?,
    val isGame: Boolean,
)
