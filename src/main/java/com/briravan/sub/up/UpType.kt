package com.briravan.sub.up

import androidx.compose.ui.text.font.FontFamily

// Типографика: три семейства шрифтов.
class UpType(
    val display: FontFamily,   // акцентный — заголовки
    val sans: FontFamily,   // основной — UI и текст
    val mono: FontFamily,   // моноширинный
)
