/*
 * Checks a diagnostic website target via siteProbeWithoutVpn, returning its Boolean result.
 */
package com.briravan.sub.navigation

import android.content.Context

internal suspend fun probeWithoutVpn(context: Context, target: DiagnosticWebsiteTarget): Boolean =
    siteProbeWithoutVpn(context, target)
