package com.briravan.sub.ui.components

// Тона кнопок листа.
enum class SheetButtonTone { Primary, Ghost, Danger }
