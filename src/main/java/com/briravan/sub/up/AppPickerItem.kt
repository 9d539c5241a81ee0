/*
 * Renders the picker entry at a given index: app icon, one-line label and an add icon, with the
 * click routed through AppPickerClick. Colours come from the Up colour values and the font comes
 * from type.
 */
package com.briravan.sub.up

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the app picker grid; tapping it hands the app's package to onPick.
internal class AppPickerItem(private val items: List<GameApp>, private val onPick: (String) -> Unit, private val type: UpType) {
  /**
   * index must be a valid position in items, or items[index] throws.
   */
  @Composable operator fun invoke(gridScope: LazyGridItemScope, index: Int) {
      val app = items[index]
      // Modifier order matters here. clip comes before background, so the fill gets the rounded
      // corners, and padding comes after clickable, so the padded area is inside the touch target.
      // remember keeps the same AppPickerClick instance until onPick or app changes.
      Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(UpPanel)
          .border(1.dp, UpLine, RoundedCornerShape(12.dp))
          .clickable(onClick = remember(onPick, app) { AppPickerClick(onPick, app) }).padding(12.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
      ) {
        AppIcon(app, 34.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label whatever width is left after the icon and the add sign, so
        // long labels are cut to one line ending in an ellipsis.
        Text(
          app.label, modifier = Modifier.weight(1f),
          color = UpText, fontSize = 14.sp, fontFamily = type.sans, overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = UpBrandLt)
      }
  }
}
