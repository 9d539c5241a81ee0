/*
 * Draws a modal promo card in a full-screen Dialog that pages through up to two slides: a sale
 * slide with a live countdown, then a referral slide. PromoSplash decides which slides exist,
 * keeps the slide index and the countdown in remembered state, and runs the entry and glow
 * animations. Badge, Clock and BigButton are stateless pieces that it feeds with values. Taps on
 * the dim backdrop, the ✕ box and the bottom text all go through one advance lambda, which moves
 * to the next slide or calls onClose on the last one.
 */
package com.briravan.sub.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

// Палитра тёплого (акции) и холодного (рефералки) режимов.
private val Warm = Color(0xFFF0C07A)
private val WarmDeep = Color(0xFFD98A2B)
private val Cool = Color(0xFF7FE3B0)
private val CoolDeep = Color(0xFF0E9F6E)
private val CoolBright = Color(0xFF21C78A)
private val Muted = Color(0xFF9AA6B8)
private val CardEdge = Color(0x24FFFFFF)

/**
 * Used only by the rise tween. Its control points put most of the change early, so the card
 * settles gently at full size.
 */
private val RiseEasing = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)

/**
 * Промо-сплэш в диалоге. Показывает слайдшоу из акции (если задан title и
 * flashSeconds > 0) и/или рефералки (если задан refBonus). Если показывать
 * нечего — ничего не рисует.
 */
@Composable
fun PromoSplash(
    // Акция: заголовок + заметка + секунды (≤0 → нет акции).
    title: String?,
    note: String?,
    flashSeconds: Long,
    // Рефералка: бонус в ₽ за друга (null → нет рефералки), % с пополнений + тексты.
    refBonus: Int?,
    percent: Int,
    refTitle: String = "",
    refBonusLine: String = "",
    refTerms: String = "",
    // «Смотреть тарифы со скидкой».
    onOpenTariffs: () -> Unit,
    // «Взять ссылку».
    onOpenReferral: () -> Unit,
    onClose: () -> Unit,
) {
    // Both sources are gated here, so a blank title, or flashSeconds of zero or less, drops the
    // sale slide, and with neither source nothing is drawn. Returning before any remember means
    // idx and the countdown start fresh if the splash is hidden and later shown again.
    val hasFlash = !title.isNullOrBlank() && flashSeconds > 0
    val hasRef = refBonus != null
    if (!hasFlash && !hasRef) return

    // Анимированный вход: масштаб, проявление, пульс значка.
    var entered by remember { mutableStateOf(false) }
    // The effect runs once each time the splash enters composition. Flipping entered after the
    // first frame makes rise and fade animate from 1 and 0 instead of starting at their targets.
    LaunchedEffect(Unit) { entered = true }
    // rise goes from 1 to 0 over 320 ms, and the card scale is 1 - 0.04 * rise, so the card grows
    // from 0.96 to 1.
    val rise by animateFloatAsState(
        targetValue = if (entered) 0f else 1f,
        animationSpec = tween(320, easing = RiseEasing),
        label = "promoRise",
    )
    // fade goes from 0 to 1 over 200 ms and drives both the card alpha and the backdrop alpha
    // (0.82 * fade), so the backdrop ends at 0.82.
    val fade by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(200),
        label = "promoFade",
    )
    val transition = rememberInfiniteTransition(label = "promoGlow")
    // glow swings between 0.75 and 1 every 1400 ms, reversing each time. Badge multiplies its fill
    // alpha by it, so the fill pulses between 0.12 and 0.16.
    val glow by transition.animateFloat(
        initialValue = 0.75f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "promoGlowValue",
    )
    // Обратный отсчёт акции (стартует с присланных секунд).
    var left by remember { mutableStateOf(flashSeconds) }
    // Keyed on flashSeconds, so a new value cancels the running loop and restarts the count from
    // that value. When left reaches 0 the loop ends, but the sale slide stays, because hasFlash
    // reads flashSeconds and not left.
    LaunchedEffect(flashSeconds) {
        left = flashSeconds
        while (left > 0) { delay(1_000); left -= 1 }
    }
    // The threshold is under one hour, so left = 3599 already counts as urgent, and so does 0. It
    // only affects the badge on the sale slide.
    val urgent = left < 3_600

    // Слайдшоу режима: сначала акция (если есть), потом рефералка; «Далее» листает,
    // на последнем — закрыть.
    val modes = listOfNotNull(if (hasFlash) "flash" else null, if (hasRef) "ref" else null)
    var idx by remember { mutableStateOf(0) }
    // idx normally stays in range because advance closes on the last slide. If modes shrinks while
    // idx = 1, getOrElse yields "", and neither slide body is drawn.
    val mode = modes.getOrElse(idx) { "" }
    // With a single slide, idx 0 is already last, so the bottom text reads "Не сейчас" and the
    // first tap closes.
    val isLast = idx >= modes.size - 1
    // The lambda is rebuilt when isLast or onClose changes, so it never calls a stale callback.
    // idx++ writes the state delegate, which recomposes with the next slide.
    val advance: () -> Unit = remember(isLast, onClose) {
        { if (isLast) onClose() else idx++ }
    }

    // onDismissRequest goes straight to onClose, so a system dismiss such as back press closes the
    // dialog even on the first of two slides. Taps only page forward.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The backdrop fills the dialog and has no ripple. Any tap outside the card counts as
        // advance.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF03060C).copy(alpha = 0.82f * fade))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = advance),
            contentAlignment = Alignment.Center,
        ) {
            // The no-op clickable consumes taps on the card, including its 22 dp inner padding, so
            // they never reach the backdrop's advance. Scale and alpha come before clip, so the
            // whole rounded card animates as one.
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .widthIn(max = 380.dp)
                    .scale(1f - 0.04f * rise)
                    .alpha(fade)
                    .clip(RoundedCornerShape(26.dp))
                    .background(
                        Brush.verticalGradient(listOf(Color(0xFF132038), Color(0xFF0C1420), Color(0xFF0A1118)))
                    )
                    .border(1.dp, CardEdge, RoundedCornerShape(26.dp))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                    .padding(22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Шапка: бейдж + ✕ (в режиме акции на последнем часе — «скоро закончится»).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Any mode other than "flash", including the "" fallback, shows the invite
                    // badge. On the sale slide the text depends on urgent.
                    Badge(
                        text = if (mode != "flash") "ПРИГЛАСИ ДРУГА" else if (urgent) "СКОРО ЗАКОНЧИТСЯ" else "ИДЁТ АКЦИЯ",
                        color = if (mode == "flash") Warm else Cool,
                        alpha = glow,
                    )
                    // The ✕ goes through advance and not onClose. On the sale slide of two, it
                    // opens the referral slide.
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(Color(0x40000000))
                            .border(1.dp, CardEdge, RoundedCornerShape(11.dp))
                            .clickable { advance() },
                        contentAlignment = Alignment.Center,
                    ) { Text(text = "✕", color = Muted, fontSize = 13.sp) }
                }

                if (mode == "flash") {
                    Spacer(Modifier.height(12.dp))
                    // title is non-blank whenever this slide exists, so the empty fallback only
                    // satisfies the type.
                    Text(text = title ?: "", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp)
                    if (!note.isNullOrBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(text = note, color = Color(0xFFDFD3C2), fontSize = 13.sp, lineHeight = 19.sp)
                    }
                    Spacer(Modifier.height(18.dp))
                    // Clock receives the ticking value, so it recomposes every second while the
                    // count runs.
                    Clock(seconds = left)
                    Spacer(Modifier.height(18.dp))
                    BigButton(text = "Смотреть тарифы со скидкой", brush = Brush.horizontalGradient(listOf(WarmDeep, Warm)), onClick = onOpenTariffs)
                }
                if (mode == "ref") {
                    Spacer(Modifier.height(12.dp))
                    // A non-blank refTitle replaces the built headline. refBonus is non-null
                    // whenever this slide exists, so the 0 fallback is not reached here.
                    val headline = refTitle.ifBlank { "${refBonus ?: 0} ₽ за каждого друга" }
                    Text(text = headline, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp)
                    Spacer(Modifier.height(8.dp))
                    // The first non-blank text wins: refTerms, then refBonusLine with its first
                    // character uppercased, then a sentence built from refBonus and percent.
                    val infoText = when {
                        refTerms.isNotBlank() ->
                            "$refTerms Ссылку можно назвать своим именем."
                        refBonusLine.isNotBlank() ->
                            "${refBonusLine.replaceFirstChar { it.uppercase() }} после первой оплаты друга, и дальше $percent % с каждого его пополнения. Ссылку можно назвать своим именем."
                        else ->
                            "${refBonus ?: 0} ₽ приходят после первой оплаты друга, и дальше $percent % с каждого его пополнения. Ссылку можно назвать своим именем."
                    }
                    Text(text = infoText, color = Color(0xFFCDECE0), fontSize = 13.sp, lineHeight = 19.sp)
                    Spacer(Modifier.height(16.dp))
                    BigButton(text = "Взять ссылку", brush = Brush.horizontalGradient(listOf(CoolDeep, CoolBright)), onClick = onOpenReferral)
                }
                // Диалог не закрывается сам по таймеру; нижняя кнопка листает дальше или закрывает («Не сейчас»).
                Spacer(Modifier.height(10.dp))
                // The bottom row is the slide pager. Its label follows isLast, and its tap runs
                // the same advance as the backdrop and the ✕.
                Box(
                    modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(16.dp)).clickable { advance() },
                    contentAlignment = Alignment.Center,
                ) { Text(text = if (isLast) "Не сейчас" else "Далее", color = Muted, fontSize = 13.sp) }
            }
        }
    }
}

@Composable
private fun Badge(text: String, color: Color, alpha: Float) {
    // A 999 dp corner radius is larger than any badge height, so the ends are always fully round.
    // The fill alpha is 0.16 * alpha.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.16f * alpha))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) { Text(text = text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun Clock(seconds: Long) {
    // A negative count is clamped to 0. For example, 3725 s gives h = 1, m = 2, sec = 5 and shows
    // 01 : 02 : 05, while 59 s gives 00 : 59. Hours are not capped, so 100000 s shows 27 hours.
    val s = seconds.coerceAtLeast(0)
    val h = s / 3_600; val m = (s % 3_600) / 60; val sec = s % 60
    // Часы — только если они есть; минуты и секунды — всегда.
    val units = if (h > 0) {
        listOf(h to "час", m to "мин", sec to "сек")
    } else {
        listOf(m to "мин", sec to "сек")
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        units.forEachIndexed { i, (v, unit) ->
            Column(
                modifier = Modifier.clip(RoundedCornerShape(16.dp))
                    .background(Warm.copy(alpha = 0.12f))
                    .border(1.dp, Warm.copy(alpha = 0.30f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Values under 10 get one leading zero. Larger values, including hour counts of
                // 100 or more, print all their digits.
                Text(text = if (v < 10) "0$v" else v.toString(), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(text = unit, color = Color(0xFFC9B391), fontSize = 9.sp, textAlign = TextAlign.Center)
            }
            // A colon goes only between boxes, never after the last one.
            if (i < units.lastIndex) {
                Text(text = ":", color = Color(0xFFC9B391), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 7.dp))
            }
        }
    }
}

@Composable
private fun BigButton(text: String, brush: Brush, onClick: () -> Unit) {
    // The gradient brush is clipped to 16 dp corners before the click area is set, so the ripple
    // stays inside the rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(brush)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) { Text(text = text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}
