package com.briravan.sub.up

// -----------------------------------------------------------------------------
// Разделы
// -----------------------------------------------------------------------------

internal enum class Screen { TABS, GAME_DETAILS, SUBSCRIPTION, SETTINGS, DIAGNOSTICS, CUSTOM }
