/*
 * Immutable holder for one onboarding step's text, where the hint may be omitted.
 */
package com.briravan.sub.navigation

internal data class OnboardingStep(
    val tag: String,
    val title: String,
    val body: String,
    val hint: String = "",
)
