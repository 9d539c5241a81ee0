package com.briravan.sub.up

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

// ── Палитра ──

// ⚙ Фоны: основной, градиент фона, карточки
internal val UpBg = Color(0xFF0A0F19)          // bg-0: основной фон
internal val UpBg2 = Color(0xFF0C1420)          // bg-1: верх градиента AppBg
internal val UpBgDeep = Color(0xFF080D16)       // bg-2: низ градиента AppBg
internal val UpPanel = Color(0xFF111C2B)        // panel-0: дно карточек
internal val UpPanel2 = Color(0xFF152234)       // panel-1: приподнятые поверхности
/**
 * Alpha 0x12 (18/255, about 7%) is shifted into the top byte and OR-ed with white RGB, giving the
 * ARGB Int 0x12FFFFFF. Infix shl and or evaluate left to right.
 */
internal val UpLine = Color(0x12 shl 24 or 0xFFFFFF) // line-0: тихая граница (7% white)
/**
 * Same layout with alpha 0x21, which is 33/255, about 13%.
 */
internal val UpLine2 = Color(0x21 shl 24 or 0xFFFFFF) // line-1: граница панелей (13% white)
// 📍 Текст: яркий → неактивный
internal val UpText = Color(0xFFEAF1FB)          // text-0: основной
internal val UpDim = Color(0xFF9AA6B8)          // text-1: вторичный, подписи
internal val UpMut = Color(0xFF5C6B82)          // text-2: неактивный, хинты
// 💙 Фирменные цвета
internal val UpBrand1 = Color(0xFF1D4ED8)        // brand-1: синий
internal val UpBrand2 = Color(0xFF529EF4)        // brand-2: голубой
internal val UpBrandLt = Color(0xFF8BC5FF)       // brand-hi: светлый
// 🟢 Статусы
internal val UpGood = Color(0xFF21C78A)          // ok/good
/**
 * Alpha 0x24 (36/255, about 14%) over UpGood's RGB. Keep the low 24 bits equal to UpGood's.
 */
internal val UpGoodBg = Color(0x24 shl 24 or 0x21C78A) // ok-subtle: 14% opacity
internal val UpWarn = Color(0xFFFFB454)          // warn
internal val UpBad  = Color(0xFFFF5F6D)          // bad
// ⚡ Акцент «Буст» (violet↔teal)
internal val UpBoost1 = Color(0xFF7C5CFF)        // violet — boost.1
internal val UpBoost2 = Color(0xFF34E0D9)        // teal — boost.2

/**
 * With no offsets given, the gradient runs diagonally from the top-left to the bottom-right of the
 * drawn bounds.
 */
internal val UpGradient = Brush.linearGradient(listOf(UpBoost1, UpBoost2))

// BoostOn: от мятного к UpGood
internal val BoostOnGradient = Brush.linearGradient(listOf(Color(0xFF37E2A3), UpGood))

// BoostOff: от UpBrand1 к UpBrand2
internal val BoostOffGradient = Brush.linearGradient(listOf(UpBrand1, UpBrand2))

// Фон приложения: вертикальный градиент от UpBg2 (верх) до UpBgDeep (низ)
internal val AppBgBrush = Brush.verticalGradient(listOf(UpBg2, UpBgDeep))

@Composable
internal fun rememberUpType(): UpType {
    val ctx = LocalContext.current
    // remember has no keys, so the families are built once for this call site. A later context
    // change does not rebuild them.
    return remember {
        // sans lists the same variable file four times, one entry per weight, so each requested
        // weight resolves to that file.
        UpType(
            // Chakra Petch — геометрический «геймерский» шрифт
            display = FontFamily(
                Font("fonts/chakra_petch_medium.ttf",   assetManager = ctx.assets, weight = FontWeight.Medium),
                Font("fonts/chakra_petch_semibold.ttf", assetManager = ctx.assets, weight = FontWeight.SemiBold),
                Font("fonts/chakra_petch_bold.ttf",     assetManager = ctx.assets, weight = FontWeight.Bold),
            ),
            // IBM Plex Sans — нейтральный UI-шрифт
            sans = FontFamily(
                Font("fonts/ibm_plex_sans_variable.ttf", assetManager = ctx.assets, weight = FontWeight.Normal),
                Font("fonts/ibm_plex_sans_variable.ttf", assetManager = ctx.assets, weight = FontWeight.Medium),
                Font("fonts/ibm_plex_sans_variable.ttf", assetManager = ctx.assets, weight = FontWeight.SemiBold),
                Font("fonts/ibm_plex_sans_variable.ttf", assetManager = ctx.assets, weight = FontWeight.Bold),
            ),
            // IBM Plex Mono — моноширинный шрифт
            mono = FontFamily(
                Font("fonts/ibm_plex_mono_medium.ttf", assetManager = ctx.assets, weight = FontWeight.Medium),
            ),
        )
    }
}
