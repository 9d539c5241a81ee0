package com.briravan.sub.ui.components

// Тематические цвета дизайн-листа.
enum class SheetTone { Blue, Red, Green, Orange }
