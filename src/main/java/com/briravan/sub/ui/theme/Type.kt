package com.briravan.sub.ui.theme

import androidx.compose.material3.Typography

// The text styles BriraVanSubTheme hands to MaterialTheme: Material 3's defaults.
val appTypography = Typography()
