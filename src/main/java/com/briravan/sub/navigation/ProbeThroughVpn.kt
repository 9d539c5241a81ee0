/*
 * Checks a diagnostic website target via siteProbeThroughVpnOrCurrent, returning its Boolean
 * result.
 */
package com.briravan.sub.navigation

import android.content.Context

internal suspend fun probeThroughVpn(context: Context, target: DiagnosticWebsiteTarget): Boolean =
    siteProbeThroughVpnOrCurrent(context, target)
