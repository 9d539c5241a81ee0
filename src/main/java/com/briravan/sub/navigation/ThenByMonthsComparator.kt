/*
 * Orders tariffs by a supplied comparator and breaks ties by ascending months. For example, when
 * the primary comparator returns 0 for tariffs of 12 and 3 months, the 3-month tariff sorts first.
 */
package com.briravan.sub.navigation

import com.briravan.sub.data.api.SiteTariff
import kotlin.comparisons.compareValues

internal class ThenByMonthsComparator(
  private val primary: Comparator<SiteTariff>,
) : Comparator<SiteTariff> {
  override fun compare(a: SiteTariff, b: SiteTariff): Int {
    val primaryResult = primary.compare(a, b)
    return if (primaryResult != 0) primaryResult else compareValues(a.months, b.months)
  }
}
