/*
 * Shows a remote banner as a full-screen dialog: a dimmed backdrop with a centered card holding an
 * optional badge, title, text and action button, plus a dismiss link that is always present.
 * Colors come from the banner's hex strings, with fallbacks. The card scales up slightly and fades
 * in once, after the first frame. Tapping the action button reports the banner's action and URL
 * through onAction. The close cross, the dismiss link, a tap on the backdrop and the dialog's own
 * dismiss request all call onClose.
 */
package com.briravan.sub.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.briravan.sub.data.api.AppBanner
import com.briravan.sub.ui.theme.BluePrimary
import com.briravan.sub.ui.theme.TextMuted

// ── Удалённый баннер ─────────────────────────────────────────────────────────

private val RbCardEdge = Color(0x24FFFFFF)       // тонкая кромка карточки
/**
 * Easing for the card's scale-up, used only by the rise animation below.
 */
private val RbRiseEasing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

/**
 * Turns a banner hex string into a Color and returns fallback on null, a wrong length or non-hex
 * characters.
 */
private fun parseColor(hex: String?, fallback: Color): Color {
    // A null hex returns early. Whitespace and one leading # are removed, so " #12ABCD " becomes
    // "12ABCD".
    val h = hex?.trim()?.removePrefix("#") ?: return fallback
    return try {
        // Only lengths 6 and 8 are accepted. An empty or 5-character string goes to the else
        // branch. parseLong throws on non-hex text, and the catch returns fallback.
        when (h.length) {
            // Six digits get an opaque FF alpha prefix, so "12ABCD" is parsed as FF12ABCD.
            6 -> Color(java.lang.Long.parseLong("FF$h", 16))
            // Eight digits are taken as they are, with alpha first.
            8 -> Color(java.lang.Long.parseLong(h, 16)) // AARRGGBB
            else -> fallback
        }
    } catch (e: Exception) { fallback }
}

/** Удалённый баннер в диалоге: центрированная карточка с радиальным бликом,
 *  акцентной кнопкой и анимированным появлением. */
@Composable
fun RemoteBanner(
    banner: AppBanner,
    onAction: (action: String, url: String) -> Unit,
    onClose: () -> Unit,
) {
    // An invalid or missing accent falls back to BluePrimary.
    val accent = parseColor(banner.accent, BluePrimary)
    // Glow falls back to the already resolved accent, so a missing glow follows the accent, and
    // the accent may itself be BluePrimary.
    val glow   = parseColor(banner.glow, accent)

    // Анимированное появление: лёгкое масштабирование и проявление.
    var appeared by remember { mutableStateOf(false) }
    // Runs once after the first composition because its key is Unit. The first frame therefore
    // draws with rise at 1 and fade at 0, and flipping appeared starts both animations. Without
    // this flip the targets would start at their final values and nothing would animate.
    LaunchedEffect(Unit) { appeared = true }
    // rise goes from 1 to 0 over 320 ms. The card scale is 1 - 0.04 * rise, so it starts at 0.96,
    // passes 0.98 when rise is 0.5, and ends at 1.0.
    val rise by animateFloatAsState(
        targetValue = if (appeared) 0f else 1f,
        animationSpec = tween(320, easing = RbRiseEasing), label = "rbRise")
    // fade goes from 0 to 1 over 200 ms. It drives both the card's alpha and the backdrop's alpha
    // (0.82 * fade), so the backdrop settles at 0.82.
    val fade by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(200), label = "rbFade")

    // без платформенной ширины: затемнение на весь экран, клик по фону закрывает
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A remembered interaction source with indication set to null lets a tap on the backdrop
        // call onClose without drawing a ripple.
        val bgInteraction = remember { MutableInteractionSource() }
        // BoxWithConstraints exposes the dialog's available size for the compact check. For
        // example, 360 × 600 dp is compact because its height is under 640, while 411 × 891 dp is
        // not.
        BoxWithConstraints(
            Modifier.fillMaxSize()
                .background(Color(0xFF03060C).copy(alpha = 0.82f * fade))
                .clickable(interactionSource = bgInteraction, indication = null) { onClose() },
            contentAlignment = Alignment.Center,
        ) {
            // компактная раскладка для узких или низких экранов
            val compact = maxWidth < 360.dp || maxHeight < 640.dp
            // Stops of the card's vertical gradient, listed from top to bottom.
            val saleBg = listOf(
                Color(0xFF132038),
                Color(0xFF0C1420),
                Color(0xFF0A1118),
            )
            // The same value pads the content on all four sides.
            val cardPadding = if (compact) 18.dp else 22.dp
            // The card's empty clickable consumes taps on the card, so they never reach the
            // backdrop's clickable and do not close the dialog.
            val cardInteraction = remember { MutableInteractionSource() }
            // Modifier order matters here. The outer 20 dp padding and the 380 dp width cap come
            // first, so a 360 dp screen gives a card at most 320 dp wide. Scale and alpha then act
            // on the whole card. Clip comes before background and border so both follow the 26 dp
            // corners.
            Box(
                Modifier
                    .padding(horizontal = 20.dp)
                    .widthIn(max = 380.dp)
                    .scale(1f - 0.04f * rise)   // всплывает из лёгкого уменьшения
                    .alpha(fade)
                    .clip(RoundedCornerShape(26.dp))
                    .background(Brush.verticalGradient(saleBg))
                    .border(1.dp, RbCardEdge, RoundedCornerShape(26.dp))
                    .clickable(interactionSource = cardInteraction, indication = null) {}, // не закрывает
                contentAlignment = Alignment.TopStart,
            ) {
                // радиальный блик сверху карточки
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(160.dp)
                        .background(
                            Brush.radialGradient(
                                listOf(glow.copy(alpha = 0.22f), Color.Transparent)
                            )
                        )
                )

                // The column draws after the glow box, so the content sits on top of the glow.
                Column(
                    Modifier
                        .padding(horizontal = cardPadding, vertical = cardPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // верхняя строка: бейдж(если есть) + крестик
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val badge = banner.badge
                        // With SpaceBetween, a single child would be placed at the start. The 1 dp
                        // Spacer keeps the close cross at the end when there is no badge.
                        if (!badge.isNullOrBlank()) {
                            Row(
                                Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(accent.copy(alpha = 0.16f))
                                    .padding(horizontal = 12.dp, vertical = 5.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The dot is a static accent-colored circle, shown only when pulse
                                // is true.
                                if (banner.pulse) {
                                    Box(Modifier.size(6.dp).clip(CircleShape).background(accent))
                                }
                                // Kotlin's uppercase() does not depend on the device locale.
                                Text(badge.uppercase(), color = accent, fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                            }
                        } else Spacer(Modifier.width(1.dp))
                        // Unlike the card and the backdrop, the close cross keeps the default
                        // click indication.
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.06f))
                                .border(1.dp, Color.White.copy(alpha = 0.14f), CircleShape)
                                .clickable { onClose() },
                            contentAlignment = Alignment.Center,
                        ) { Text("✕", color = TextMuted, fontSize = 13.sp) }
                    }

                    // заголовок
                    if (!banner.title.isNullOrBlank()) {
                        // Shown only when the title is not blank. It uses 20/25 sp in compact
                        // layout and 23/28 sp otherwise.
                        Text(
                            banner.title,
                            modifier = Modifier.padding(top = 14.dp),
                            color = Color.White,
                            fontSize = if (compact) 20.sp else 23.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = if (compact) 25.sp else 28.sp,
                        )
                    }
                    // текст
                    if (!banner.text.isNullOrBlank()) {
                        // Body text uses 13/19 sp in compact layout and 14/20 sp otherwise.
                        Text(
                            banner.text,
                            modifier = Modifier.padding(top = 8.dp),
                            color = Color(0xFFC6D8EC),
                            fontSize = if (compact) 13.sp else 14.sp,
                            lineHeight = if (compact) 19.sp else 20.sp,
                        )
                    }

                    // кнопка действия
                    if (!banner.button_text.isNullOrBlank()) {
                        // The clickable sits between the outer top padding and the inner vertical
                        // padding. The 20 dp gap above the button is not clickable, but the
                        // padding inside the button is.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 20.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(accent, accent.copy(alpha = 0.8f))
                                    )
                                )
                                .clickable {
                                    // Only null values are replaced: a missing action becomes
                                    // "close" and a missing URL becomes "". This handler does not
                                    // call onClose itself, so closing after an action is left to
                                    // the onAction receiver.
                                    onAction(banner.button_action ?: "close", banner.button_url ?: "")
                                }
                                .padding(vertical = if (compact) 14.dp else 16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(banner.button_text, color = Color.White,
                                fontSize = if (compact) 15.sp else 16.sp,
                                fontWeight = FontWeight.Bold)
                        }
                    }

                    // вторая ссылка
                    val dismissText = banner.dismiss_text?.takeIf { it.isNotBlank() } ?: "Не сейчас"
                    // This link is rendered whatever the banner holds. Its text falls back to a
                    // fixed string when dismiss_text is null or blank, and the ripple is clipped
                    // to 16 dp corners.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable { onClose() }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(dismissText, color = TextMuted,
                            fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}
