/*
 * Shows a full-screen dialog that fades in a dark scrim and slides a rounded panel up from the
 * bottom, then hands the panel's column to caller content. The host works out a compact flag from
 * the room the dialog has and passes it to that content, which can hand it on to the stack helper
 * to tighten spacing. The other composables are styled pieces for that content: titles, muted
 * text, a large value display, buttons, tappable rows and spacers. They all draw from one private
 * palette, and title icon tints go through the tone-to-color mapping at the end.
 */
package com.briravan.sub.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/**
 * Private palette shared by every sheet composable here; SheetScrim is drawn at a changing alpha,
 * the others as they stand or lightly tinted.
 */
private val SheetPanel = Color(0xFF0C1420)
private val SheetBorder = Color(0xFF1E2D3D)
private val SheetScrim = Color(0xFF03060C)
private val SheetGhost = Color(0xFF151D2A)
private val SheetTextMuted = Color(0xFF9AA6B8)
private val SheetBlue = Color(0xFF529EF4)
private val SheetBlueDeep = Color(0xFF1D4ED8)
private val SheetRed = Color(0xFFFF5F6D)
private val SheetGreen = Color(0xFF21C78A)
private val SheetOrange = Color(0xFFFFB454)
private val SheetSurface = Color(0xFF111A26)
/**
 * Cubic curve whose first control point already reaches y = 1 at x = 0.22, so the slide covers
 * most of its distance early and then settles slowly.
 */
private val SheetEasing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

/** Bottom-sheet dialog host. */
@Composable
fun MagicSheet(
    onClose: () -> Unit,
    dismissable: Boolean = true,
    content: @Composable ColumnScope.(compact: Boolean) -> Unit,
) {
    // Floors the navigation bar inset at 30dp. A 16dp gesture bar gives 30dp, while a 48dp button
    // bar keeps 48dp, so the sheet's bottom padding never shrinks below the floor.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val bottomBase = if (bottomInset < 30.dp) 30.dp else bottomInset
    // shown starts false so the first frame composes with the scrim clear and the panel pushed
    // down. The effect flips it after that frame, which makes both animations run from their start
    // values instead of starting at the target.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    // Scrim alpha runs from 0 to 0.72 over 180ms.
    val scrim by animateFloatAsState(
        targetValue = if (shown) 0.72f else 0f,
        animationSpec = tween(180),
        label = "sheetScrim",
    )
    // Slide fraction runs from 1 to 0 and is multiplied by the container height in the offset
    // below. At 1 the panel sits a full height lower, below the visible area; at 0 it rests at the
    // bottom.
    val slide by animateFloatAsState(
        targetValue = if (shown) 0f else 1f,
        animationSpec = tween(260, easing = SheetEasing),
        label = "sheetSlide",
    )
    // One close action serves back presses, outside taps and scrim clicks. It calls onClose only
    // when dismissable, and it is remembered against both inputs so it stays stable across
    // recompositions.
    val close = remember(dismissable, onClose) { { if (dismissable) onClose() } }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            dismissOnClickOutside = dismissable,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Own interaction source with no indication, so tapping the scrim dismisses without a
        // ripple.
        val scrimSource = remember { MutableInteractionSource() }
        // Since the dialog skips the platform width and system window fitting, this box fills the
        // whole window and its maxWidth and maxHeight describe that space.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(SheetScrim.copy(alpha = scrim))
                .clickable(
                    interactionSource = scrimSource,
                    indication = null,
                    onClick = close,
                ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Either dimension can trigger compact mode. For example, 360x800dp is not compact
            // because 360 is not below 360, while 411x600dp is compact because 600 is below 640.
            val compact = maxWidth < 360.dp || maxHeight < 640.dp
            val density = LocalDensity.current
            // The offset lambda works in pixels, so the height is converted once here.
            val maxHeightPx = with(density) { maxHeight.toPx() }
            val shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
            val horizontalPadding = if (compact) 16.dp else 20.dp
            val sheetSource = remember { MutableInteractionSource() }
            // Modifier order matters here. Offset comes first so the whole panel moves. Width is
            // capped at 430dp, then filled and centred by the box alignment. Height is capped at
            // 88% of the space. Clip comes before background so the corners round. Padding comes
            // before verticalScroll, so the insets stay fixed while only the content scrolls.
            // Non-compact bottom padding with a 30dp base is 30 + 34 = 64dp.
            Column(
                modifier = Modifier
                    .offset { IntOffset(0, (maxHeightPx * slide).roundToInt()) }
                    .widthIn(max = 430.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight * 0.88f)
                    .clip(shape)
                    .background(SheetPanel)
                    .border(1.dp, SheetBorder, shape)
                    // Swallows taps so they don't reach the scrim behind the sheet.
                    .clickable(interactionSource = sheetSource, indication = null, onClick = {})
                    .padding(
                        start = horizontalPadding,
                        top = 14.dp,
                        end = horizontalPadding,
                        bottom = bottomBase + if (compact) 26.dp else 34.dp,
                    )
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Small handle bar shown at the top of the panel; no gesture is attached to it.
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(SheetBorder),
                )
                Spacer(Modifier.height(16.dp))
                // Content receives compact so callers can shrink their own spacing, for example by
                // passing it to SheetStack.
                content(compact)
            }
        }
    }
}

/**
 * Bold white title with two layouts. Without an icon, the text spans the full width and aligns on
 * its own, and tone is ignored. With an icon, the icon sits in a 32dp tile tinted with the tone
 * colour at 14% alpha, and the Row arrangement centres the icon and text together.
 */
@Composable
fun SheetTitle(
    text: String,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    tone: SheetTone = SheetTone.Blue,
    centered: Boolean = true,
) {
    if (icon == null) {
        Text(
            text = text,
            modifier = modifier.fillMaxWidth(),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            lineHeight = 22.sp,
        )
    } else {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = if (centered) Arrangement.Center else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(sheetToneColor(tone).copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) { icon() }
            Spacer(Modifier.width(10.dp))
            // This text has no width fill or textAlign, because the Row arrangement places the
            // pair.
            Text(
                text = text,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
            )
        }
    }
}

/**
 * Muted body text across the full width; small lowers the font and line height together, 13/19sp
 * against 14/21sp.
 */
@Composable
fun SheetText(
    text: String,
    modifier: Modifier = Modifier,
    centered: Boolean = true,
    small: Boolean = false,
) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = SheetTextMuted,
        fontSize = if (small) 13.sp else 14.sp,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        lineHeight = if (small) 19.sp else 21.sp,
    )
}

/**
 * Large centred value with an uppercase label above it. A struck-through original value and a
 * caption appear only when they are non-null and not blank.
 */
@Composable
fun SheetHero(
    label: String,
    value: String,
    caption: String? = null,
    struckOriginal: String? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Label is uppercased and letter-spaced at 1.2sp.
        Text(
            text = label.uppercase(),
            color = SheetTextMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.2.sp,
        )
        Spacer(Modifier.height(4.dp))
        // Bottom alignment plus the 4dp bottom padding on the struck text keep the smaller 16sp
        // text close to the base of the 30sp value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            if (!struckOriginal.isNullOrBlank()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = struckOriginal,
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = SheetTextMuted,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
        }
        if (!caption.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = caption,
                color = SheetTextMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Full-width button whose look depends on tone. Primary is drawn as a Box with a blue gradient
 * brush; Ghost and Danger use a Material3 Button with solid container colours. Primary is 4dp
 * taller, 52 or 48dp against 48 or 44dp, with small choosing the lower value.
 */
@Composable
fun SheetButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: SheetButtonTone = SheetButtonTone.Primary,
    enabled: Boolean = true,
    small: Boolean = false,
) {
    val height = when (tone) {
        SheetButtonTone.Primary -> if (small) 48.dp else 52.dp
        else -> if (small) 44.dp else 48.dp
    }
    if (tone == SheetButtonTone.Primary) {
        // Alpha comes before background and click, so a disabled primary button dims as a whole at
        // 50%, and clickable(enabled = false) ignores taps.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(16.dp))
                .alpha(if (enabled) 1f else 0.5f)
                .background(Brush.linearGradient(listOf(SheetBlueDeep, SheetBlue)))
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = Color.White,
                fontSize = if (small) 14.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    } else {
        // Only Ghost or Danger reach this branch; Danger uses red at 78% alpha.
        val colors = when (tone) {
            SheetButtonTone.Primary -> ButtonDefaults.buttonColors(
                containerColor = SheetBlueDeep,
                contentColor = Color.White,
            )
            SheetButtonTone.Ghost -> ButtonDefaults.buttonColors(
                containerColor = SheetGhost,
                contentColor = Color.White,
            )
            SheetButtonTone.Danger -> ButtonDefaults.buttonColors(
                containerColor = SheetRed.copy(alpha = 0.78f),
                contentColor = Color.White,
            )
        }
        // Only Ghost gets a 1dp border. Horizontal padding is 12dp, and labels stay on one line
        // with an ellipsis.
        Button(
            onClick = onClick,
            modifier = modifier
                .fillMaxWidth()
                .height(height),
            enabled = enabled,
            shape = RoundedCornerShape(16.dp),
            colors = colors,
            border = if (tone == SheetButtonTone.Ghost) BorderStroke(1.dp, SheetBorder) else null,
            contentPadding = PaddingValues(horizontal = 12.dp),
        ) {
            Text(
                text = text,
                fontSize = if (small) 14.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Tappable row with a text glyph as its icon, a bold title, an optional muted subtitle, and a
 * trailing chevron or spinner.
 */
@Composable
fun SheetRow(
    icon: String,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    dense: Boolean = false,
) {
    // Disabled rows fade to 45% alpha and refuse clicks; dense trims the vertical padding from
    // 12dp to 10dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .alpha(if (enabled) 1f else 0.45f)
            .background(SheetSurface)
            .border(1.dp, SheetBorder, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = if (dense) 10.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = icon,
            modifier = Modifier.width(32.dp),
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.width(10.dp))
        // Weight gives the text column the leftover width, so the trailing indicator stays at the
        // right edge and long titles ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = SheetTextMuted,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // loading only swaps the trailing chevron for a spinner; whether taps work still depends
        // on enabled alone.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = SheetBlue,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = "\u203A",
                color = SheetTextMuted,
                fontSize = 18.sp,
            )
        }
    }
}

/**
 * Emits a leading spacer and then a column with even gaps between children, as siblings in the
 * caller's layout. Compact uses 12dp and 8dp; otherwise 16dp and 10dp.
 */
@Composable
fun SheetStack(
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Spacer(Modifier.height(if (compact) 12.dp else 16.dp))
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        content = content,
    )
}

/**
 * Vertical gap whose height is given as a whole number of dp.
 */
@Composable
fun SheetGap(height: Int = 12) = Spacer(Modifier.height(height.dp))

/**
 * Maps a title tone to its palette colour for the icon tile tint.
 */
private fun sheetToneColor(tone: SheetTone): Color = when (tone) {
    SheetTone.Blue -> SheetBlue
    SheetTone.Red -> SheetRed
    SheetTone.Green -> SheetGreen
    SheetTone.Orange -> SheetOrange
}
