package com.briravan.sub.up

import androidx.compose.ui.text.font.FontFamily

// Типографика: три семейства шрифтов.
class UpType(
    val d: FontFamily,   // акцентный — заголовки
    val b: FontFamily,   // основной — UI и текст
    val m: FontFamily,   // моноширинный
)
