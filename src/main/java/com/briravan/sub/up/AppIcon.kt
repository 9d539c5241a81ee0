/*
 * Draws an app's icon clipped to a rounded square. When the app has no icon, it draws a panel of
 * the same size and shape with the label's first letter in upper case.
 */
package com.briravan.sub.up

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

// Иконка приложения; без иконки — плашка с первой буквой названия.
@Composable
internal fun AppIcon(app: GameApp, size: Dp) {
    // The corner radius is a quarter of the size, so a 48 dp icon gets 12 dp corners.
    val shape = RoundedCornerShape(size / 4)
    val icon = app.icon
    if (icon != null) {
        Image(icon, contentDescription = null, modifier = Modifier.size(size).clip(shape))
    } else {
        Box(Modifier.size(size).clip(shape).background(UpPanel2), contentAlignment = Alignment.Center) {
            // The letter scales with the box: 48 dp gives 21.6 sp. An empty label leaves the panel
            // blank.
            Text(app.label.take(1).uppercase(), color = UpDim, fontSize = (size.value * 0.45f).sp)
        }
    }
}
