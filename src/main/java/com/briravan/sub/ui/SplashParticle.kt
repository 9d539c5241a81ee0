package com.briravan.sub.ui

/**
 * Start point is polar around the splash center; the target is x/y.
 */
internal data class SplashParticle(
    val targetX: Float,
    val targetY: Float,
    val fromAngle: Float,   // start angle around the splash center
    val fromSpread: Float,  // start distance from the splash center
    val radius: Float,
    val delay: Float,       // cascade delay
    val curve: Float,       // swirl factor
)
