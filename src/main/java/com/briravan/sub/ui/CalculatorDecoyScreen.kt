/*
 * Draws a themed scientific calculator whose keys edit one expression string, which CalcEngine
 * evaluates on "=", with an optional unit converter that evaluates the same string as its input
 * value. All state is remembered Compose variables inside CalculatorDecoyScreen. The nested press
 * function is the only code that changes the expression, the history line and the error and fresh
 * flags. The theme, category and unit indices wrap with modulo, so repeated taps cycle through the
 * fixed lists. Input exactly equal to unlockPin followed by "=" skips evaluation and calls
 * onUnlock.
 */
package com.briravan.sub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs

/** Calculator skins, switched in turn by the palette button. */
private val calcThemes = listOf(
    CalcTheme("Графит", Color(0xFF111111), Color(0xFF1C1C1E), Color(0xFF2C2C2E), Color(0xFF3A3A3C),
        Color(0xFFFF9F0A), Color(0xFFFF9F0A), Color.White, Color(0xFF98989F), Color.White),
    CalcTheme("Светлая", Color(0xFFF2F2F7), Color.White, Color.White, Color(0xFFE0E0E6),
        Color(0xFF1976D2), Color(0xFF1976D2), Color(0xFF1C1C1E), Color(0xFF6E6E73), Color.White),
    CalcTheme("Океан", Color(0xFF0B1E2D), Color(0xFF12324A), Color(0xFF173F5F), Color(0xFF20639B),
        Color(0xFF3CAEA3), Color(0xFFF6D55C), Color.White, Color(0xFF9FC3D9), Color(0xFF0B1E2D)),
)

/** Converter categories: each unit's ratio is to the category's base unit (м, кг, л, с, МБ). */
private val convCategories = listOf(
    "Длина" to listOf(ConvUnit("км", 1000.0), ConvUnit("м", 1.0), ConvUnit("см", 0.01),
        ConvUnit("мм", 0.001), ConvUnit("миля", 1609.344), ConvUnit("фут", 0.3048), ConvUnit("дюйм", 0.0254)),
    "Масса" to listOf(ConvUnit("кг", 1.0), ConvUnit("фунт", 0.45359237), ConvUnit("г", 0.001),
        ConvUnit("т", 1000.0), ConvUnit("унция", 0.028349523125)),
    "Объём" to listOf(ConvUnit("л", 1.0), ConvUnit("мл", 0.001), ConvUnit("м³", 1000.0),
        ConvUnit("галлон", 3.785411784)),
    "Время" to listOf(ConvUnit("ч", 3600.0), ConvUnit("мин", 60.0), ConvUnit("с", 1.0), ConvUnit("сут", 86400.0)),
    "Данные" to listOf(ConvUnit("ГБ", 1024.0), ConvUnit("МБ", 1.0), ConvUnit("КБ", 1 / 1024.0),
        ConvUnit("ТБ", 1048576.0)),
)

/**
 * The top three key rows. A key name longer than one character gets "(" appended when pressed,
 * while "C" and "⌫" are handled apart in press.
 */
private val sciRows = listOf(
    listOf("sin", "cos", "tan", "ln", "log"),
    listOf("abs", "√", "π", "e", "^"),
    listOf("(", ")", "!", "C", "⌫"),
)
/**
 * The digit rows. Keys drawn from these rows use the larger font, because the size check tests
 * whether a row is in this list.
 */
private val padRows = listOf(
    listOf("7", "8", "9", "÷"),
    listOf("4", "5", "6", "×"),
    listOf("1", "2", "3", "−"),
    listOf("0", ".", "=", "+"),
)
/**
 * Binary operators. Keys listed here take the operator colours, and after a result only these keys
 * and "!" continue it instead of starting new input.
 */
private const val OPS = "+−×÷^"

/** 12 significant digits, plain notation below 1e15; minus shown as the key's "−". */
private fun fmt(v: Double): String {
    // BigDecimal(v) takes the exact binary value, so rounding it to 12 significant digits hides
    // float noise. For example, 0.1+0.2 = 0.30000000000000004 shows as 0.3, and stripTrailingZeros
    // turns 5.000 into 5.
    val d = BigDecimal(v).round(MathContext(12)).stripTrailingZeros()
    // Magnitudes from 1e15 up keep BigDecimal's exponent form, such as 1E+20. Smaller ones are
    // written out in full.
    return (if (abs(v) < 1e15) d.toPlainString() else d.toString()).replace('-', '−')
}

/**
 * Decoy calculator shown while stealth is on. The PIN typed as the whole input followed by "="
 * calls [onUnlock]; everything else is an ordinary scientific calculator with a unit converter.
 */
@Composable
fun CalculatorDecoyScreen(unlockPin: String, onUnlock: () -> Unit) {
    val context = LocalContext.current
    // Holds both the typed input and the display. After "=" it holds the formatted result, which
    // the converter and later keys reuse.
    var expr by remember { mutableStateOf("") }
    // The previous expression with " =" appended. Only "=" and "C" change it, so backspace and
    // typing leave it on screen.
    var history by remember { mutableStateOf("") }
    // Set when evaluation throws. The display then reads "Ошибка" and the next key starts from
    // empty input.
    var error by remember { mutableStateOf(false) }
    // True while the display holds a result rather than typed input.
    var fresh by remember { mutableStateOf(false) }
    var themeIndex by remember { mutableIntStateOf(0) }
    var converter by remember { mutableStateOf(false) }
    var category by remember { mutableIntStateOf(0) }
    var from by remember { mutableIntStateOf(0) }
    // Starts at 1 so the first pair shows two different units. Every category has at least two
    // units, so index 1 is always valid.
    var to by remember { mutableIntStateOf(1) }
    val t = calcThemes[themeIndex]

    fun press(k: String) {
        // "C" clears everything, including history. "⌫" removes one character, but it wipes a
        // whole error or result. "=" is ignored while an error or result is showing, so a second
        // "=" does not re-evaluate the result.
        when (k) {
            "C" -> { expr = ""; history = ""; error = false; fresh = false }
            "⌫" -> { expr = if (error || fresh) "" else expr.dropLast(1); error = false; fresh = false }
            "=" -> if (!error && !fresh) {
                // The PIN check comes before history and evaluation, so an unlock writes nothing
                // to the history line and is never evaluated as a number.
                if (expr == unlockPin) return onUnlock()
                history = "$expr ="
                runCatching { CalcEngine.evaluate(expr) }
                    .onSuccess {
                        expr = fmt(it)
                        fresh = true
                        // Reached only after a successful evaluation, never on an error or an
                        // unlock.
                        CalcInterstitial.maybeShow(context)
                    }
                    .onFailure { error = true }
            }
            else -> {
                // Named keys become calls: "sin" becomes "sin(", "abs" becomes "abs(" and "√"
                // becomes "√(". Single-character keys such as "π", "e", "!" and "(" go in as they
                // are.
                val s = if (k.length > 1) "$k(" else if (k == "√") "√(" else k
                // A result is continued by an operator and replaced by anything else.
                if (error || (fresh && s.first() !in "$OPS!")) expr = ""
                // For example, after 2+3 = shows 5, pressing × gives "5×", but pressing 7 gives
                // "7".
                expr += s
                error = false
                fresh = false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(t.bg).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            // With three themes, taps step the index through 0, 1, 2 and back to 0.
            Row(Modifier.clickable { themeIndex = (themeIndex + 1) % calcThemes.size }.padding(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Palette, null, tint = t.sub)
                Text(t.name, color = t.sub, fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp))
            }
            Row(Modifier.clickable { converter = !converter }.padding(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.SwapHoriz, null, tint = if (converter) t.accent else t.sub)
                Text("Конвертер", color = if (converter) t.accent else t.sub, fontSize = 14.sp,
                    modifier = Modifier.padding(start = 6.dp))
            }
        }
        // The display has weight 1 against the keypad's 2.2. It therefore gets about 31% of the
        // height left after the header, the converter and the banner, and sits right-aligned just
        // above the keys.
        Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.End) {
            Text(history, color = t.sub, fontSize = 18.sp, maxLines = 1)
            // Empty input shows as "0".
            Text(if (error) "Ошибка" else expr.ifEmpty { "0" }, color = t.text, fontSize = 40.sp,
                fontWeight = FontWeight.Light, maxLines = 1)
        }
        if (converter) {
            val units = convCategories[category].second
            // Re-evaluated on every recomposition. Any input CalcEngine rejects gives null, and
            // the panel then shows "—".
            val v = if (error) null else runCatching { CalcEngine.evaluate(expr) }.getOrNull()
            Column(Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(12.dp)).background(t.surface)
                .padding(10.dp)) {
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Choosing a category resets the units to 0 and 1. Old indices could be out of
                    // range: "дюйм" is index 6 in Длина, but Время has only 4 units.
                    convCategories.forEachIndexed { i, (name, _) ->
                        Text(name, color = if (i == category) t.accent else t.sub, fontSize = 14.sp,
                            modifier = Modifier.clickable { category = i; from = 0; to = 1 }.padding(8.dp))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping a unit name steps to the next unit in the category, wrapping at the
                    // end.
                    Text(units[from].name, color = t.accent, fontSize = 16.sp,
                        modifier = Modifier.clickable { from = (from + 1) % units.size }.padding(8.dp))
                    Text("→", color = t.sub)
                    Text(units[to].name, color = t.accent, fontSize = 16.sp,
                        modifier = Modifier.clickable { to = (to + 1) % units.size }.padding(8.dp))
                }
                // Converts through the base unit as value × from ratio ÷ to ratio. For 5 км → м: 5
                // × 1000 ÷ 1 = 5000. For 1 ГБ → КБ: 1 × 1024 ÷ (1/1024) = 1048576.
                Text(if (v == null) "—" else "${fmt(v)} ${units[from].name} = ${fmt(v * units[from].toBase / units[to].toBase)} ${units[to].name}",
                    color = t.text, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 8.dp))
            }
        }
        Column(Modifier.fillMaxWidth().weight(2.2f).padding(8.dp)) {
            (sciRows + padRows).forEach { row ->
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    row.forEach { k ->
                        val (bg, fg) = when {
                            // This case is tested first, so "=" gets the accent colour even though
                            // it is not in OPS.
                            k == "=" -> t.accent to t.opText
                            k in OPS -> t.op to t.opText
                            // Digits and "." take the digit colours. Everything else, such as
                            // functions, brackets, "C", "⌫", "π" and "e", takes the function
                            // colours.
                            k.first().isDigit() || k == "." -> t.digit to t.text
                            else -> t.fn to t.text
                        }
                        Box(Modifier.weight(1f).fillMaxHeight().padding(3.dp).clip(RoundedCornerShape(14.dp))
                            .background(bg).clickable { press(k) }, contentAlignment = Alignment.Center) {
                            // Pad keys use 24 sp and scientific keys use 17 sp.
                            Text(k, color = fg, fontSize = if (row in padRows) 24.sp else 17.sp)
                        }
                    }
                }
            }
        }
        CalcAdBanner()
    }
}
