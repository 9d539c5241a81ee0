/*
 * Holds one reusable composable lambda that draws a search icon tinted UpMut, with no content
 * description.
 */
package com.briravan.sub.up

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, null, tint = UpMut)
    }
}
