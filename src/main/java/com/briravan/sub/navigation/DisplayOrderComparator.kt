package com.briravan.sub.navigation

import com.briravan.sub.data.api.SiteTariff
import kotlin.comparisons.compareValues

internal class DisplayOrderComparator : Comparator<SiteTariff> {
  // Tariffs without a display order sort last.
  override fun compare(a: SiteTariff, b: SiteTariff): Int =
    compareValues(a.display_order ?: Int.MAX_VALUE, b.display_order ?: Int.MAX_VALUE)
}
