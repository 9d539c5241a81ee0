/*
 * Orders SiteTariff values by ascending months; compareValues places null before any non-null
 * value.
 */
package com.briravan.sub.navigation

import com.briravan.sub.data.api.SiteTariff

import kotlin.comparisons.compareValues

internal class SiteTariffMonthsComparator : Comparator<SiteTariff> {
    override fun compare(a: SiteTariff, b: SiteTariff): Int = compareValues(a.months, b.months)
}
