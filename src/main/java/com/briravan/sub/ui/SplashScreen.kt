/*
 * Plays a timed splash animation. A few hundred dots spiral in from beyond the screen edges and
 * settle into a shield outline, then fade out while a round badge scales and fades in, pulse rings
 * spread from it, captions appear and a thin bar at the bottom fills up. One coroutine moves a
 * shared progress value from 0 to 1. The canvas lambda, the animated scale and alpha targets and
 * the bar width all read that value, with ASSEMBLE_END and HANDOVER_END marking where the phases
 * change. When the timer ends, leaving turns true, everything fades, and onDone runs. A tap ends
 * it early, and finish() makes sure onDone fires only once.
 */
package com.briravan.sub.ui

import android.graphics.Path
import android.graphics.Region
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.ui.theme.BgBlack
import com.briravan.sub.ui.theme.BluePrimary
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Nominal length in ms of the progress phase. The phase constants below are fractions of progress,
 * so ASSEMBLE_END 0.58 is about 1566 ms and HANDOVER_END 0.72 is about 1944 ms.
 */
private const val SPLASH_MS = 2700f
private const val PARTICLE_COUNT = 460
private const val ASSEMBLE_END = 0.58f
private const val HANDOVER_END = 0.72f
/**
 * Used both as the badge size and as the scale that turns the shield's unit coordinates into
 * canvas pixels.
 */
private const val MARK_SIZE_DP = 150

/**
 * Picks random integer grid points inside the shield path drawn in a 100x120 box and re-centres
 * them around 0. The seed is fixed, so the targets are the same every run. Points can repeat, and
 * the result can be shorter than count once the count * 40 attempt cap is hit.
 */
private fun shieldPoints(count: Int): List<Pair<Float, Float>> {
    val path = Path().apply {
        moveTo(50f, 3f)
        lineTo(93f, 21f)
        lineTo(93f, 61f)
        cubicTo(93f, 91f, 74f, 109f, 50f, 117f)
        cubicTo(26f, 109f, 7f, 91f, 7f, 61f)
        lineTo(7f, 21f)
        close()
    }
    // The Region turns the path into integer cells clipped to the 100x120 box, which is what
    // contains(x, y) tests against.
    val region = Region().apply { setPath(path, Region(0, 0, 100, 120)) }
    val random = Random(20260730)
    val points = mutableListOf<Pair<Float, Float>>()
    var attempts = 0
    while (points.size < count && attempts < count * 40) {
        attempts += 1
        val x = random.nextInt(100)
        val y = random.nextInt(120)
        if (region.contains(x, y)) {
            // Maps x to about -0.31..0.30 and y to -0.37..0.37. For example, (75, 60) becomes
            // (0.155, 0), which with a 150 dp mark is about 23 dp right of centre.
            points += ((x / 100f - 0.5f) * 0.62f) to ((y / 120f - 0.5f) * 0.74f)
        }
    }
    return points
}

@Composable
fun MagicSplash(onDone: () -> Unit) {
    // Written only by the timer coroutine. Because the draw lambda reads it, each update redraws
    // the canvas.
    var progress by remember { mutableFloatStateOf(0f) }
    var leaving by remember { mutableStateOf(false) }
    var finished by remember { mutableStateOf(false) }

    // Calls onDone at most once, whether the timer ends or the user taps
    fun finish() {
        if (finished) return
        finished = true
        onDone()
    }

    // Built once per composition lifetime. Targets are fixed, but the start angle and distance
    // come from a time-seeded Random, so the fly-in differs each launch. fromSpread of 1.15 to 1.7
    // half-diagonals starts most dots off-screen, delay staggers starts by up to 0.3 progress, and
    // curve adds up to ±0.7 rad of swirl.
    val particles = remember {
        val random = Random(System.currentTimeMillis())
        shieldPoints(PARTICLE_COUNT).map { (x, y) ->
            SplashParticle(
                targetX = x, targetY = y,
                fromAngle = random.nextFloat() * (PI.toFloat() * 2f),
                fromSpread = 1.15f + random.nextFloat() * 0.55f,
                radius = 1.1f + random.nextFloat() * 1.6f,
                delay = random.nextFloat() * 0.3f,
                curve = (random.nextFloat() - 0.5f) * 1.4f
            )
        }
    }

    // elapsed adds up the requested 16 ms steps rather than measured time, so the real duration is
    // at least 2.7 s. 169 steps reach 2704, and progress is clamped to 1.
    LaunchedEffect(Unit) {
        val step = 16L
        var elapsed = 0f
        while (elapsed < SPLASH_MS) {
            delay(step)
            elapsed += step
            progress = (elapsed / SPLASH_MS).coerceAtMost(1f)
        }
        // The 240 ms wait lets the exit tweens (240 ms scale, 220 ms alpha) run before onDone.
        leaving = true
        delay(240)
        finish()
    }

    // Scale goes 0.94 to 1 once assembly ends, then 1.10 on exit.
    val markScale by animateFloatAsState(
        if (leaving) 1.10f else if (progress > ASSEMBLE_END) 1f else 0.94f,
        tween(if (leaving) 240 else 420),
        label = "splashMarkScale"
    )
    val markAlpha by animateFloatAsState(
        if (leaving) 0f else if (progress > ASSEMBLE_END) 1f else 0f,
        tween(if (leaving) 220 else 380),
        label = "splashMarkAlpha"
    )
    // Captions fade in once progress passes 0.76, which is about 2052 ms.
    val textAlpha by animateFloatAsState(
        if (leaving) 0f else if (progress > 0.76f) 1f else 0f,
        tween(400),
        label = "splashTextAlpha"
    )
    val interactionSource = remember { MutableInteractionSource() }
    // Taps go through finish(), so a tap followed by the timer ending still calls onDone once.
    val onClick = remember(onDone) { { finish() } }
    val onDraw: DrawScope.() -> Unit = {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val markPx = MARK_SIZE_DP.dp.toPx()
        val center = Offset(cx, cy)
        val maxSpread = hypot(size.width, size.height) / 2f

        particles.forEach { p ->
            val local = ((progress - p.delay) / (ASSEMBLE_END - p.delay)).coerceIn(0f, 1f)
            // local maps progress from [delay, ASSEMBLE_END] onto [0, 1]. With delay 0.1 and
            // progress 0.34, local = 0.24 / 0.48 = 0.5. Dots that have not started yet are
            // skipped.
            if (local <= 0f) return@forEach
            // Ease-out cubic: local 0.5 gives eased 0.875, leaving remaining 0.125. Dots move fast
            // at first and slow near the target.
            val eased = 1f - (1f - local).let { it * it * it }
            val remaining = 1f - eased
            val target = Offset(cx + p.targetX * markPx, cy + p.targetY * markPx)
            // As remaining drops to 0, the angle unwinds by curve and the offset shrinks to
            // nothing, so each dot spirals onto its target.
            val angle = p.fromAngle + p.curve * remaining
            val spread = p.fromSpread * maxSpread * remaining
            val position = target + Offset(cos(angle) * spread, sin(angle) * spread)
            // Dots fade in over the first 12% of their own flight and fade out linearly between
            // ASSEMBLE_END and HANDOVER_END. At progress 0.65 that gives 1 - 0.07/0.14 = 0.5,
            // times 0.9 = 0.45.
            val alpha = (when {
                leaving -> 0f
                progress > ASSEMBLE_END ->
                    (1f - (progress - ASSEMBLE_END) / (HANDOVER_END - ASSEMBLE_END)).coerceIn(0f, 1f)
                local < 0.12f -> local / 0.12f
                else -> 1f
            }) * 0.9f
            // Skips drawing dots that are practically invisible.
            if (alpha <= 0.01f) return@forEach
            drawCircle(
                color = Color(0xFF7CC0FF).copy(alpha = alpha),
                radius = p.radius,
                center = position
            )
        }

        if (progress > ASSEMBLE_END) {
            // wave runs from 0 to 1 over the time left after assembly.
            val wave = (progress - ASSEMBLE_END) / (1f - ASSEMBLE_END)
            val halfMark = markPx / 2f
            // There are three rings, a third of a cycle apart, and each loops twice over the wave.
            // The radius grows from 0.95 to 2.85 half-marks as alpha falls. At wave 0.25, ring 1
            // has local 0.83, radius of about 2.53 half-marks and alpha 0.054 × markAlpha. Scaling
            // by markAlpha makes the rings vanish with the badge.
            repeat(3) { idx ->
                val local = (wave * 2f + idx * 0.33f) % 1f
                val ringAlpha = (1f - local) * 0.32f * markAlpha
                drawCircle(
                    color = BluePrimary.copy(alpha = ringAlpha),
                    radius = halfMark * (1.9f * local + 0.95f),
                    center = center,
                    style = Stroke(width = 2.2f)
                )
            }
            // Soft glow under the badge out to 2.4 half-marks, also tied to markAlpha.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color(0xFF5DA9FF).copy(alpha = markAlpha * 0.20f), Color.Transparent),
                    center = center, radius = 2.4f * halfMark
                ),
                radius = 2.4f * halfMark, center = center
            )
        }
    }

    // The tap target covers the whole screen and has no ripple, so a tap anywhere skips the
    // splash.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgBlack)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The canvas is laid out first, so the dots and rings sit behind the badge.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = onDraw)

        // Собранный маркер
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(MARK_SIZE_DP.dp)
                .aspectRatio(1f)
                .scale(markScale)
                .alpha(markAlpha),
            contentAlignment = Alignment.Center
        ) {
            // Outer halo that fills the whole mark area.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(Brush.radialGradient(listOf(Color(0xFF5DA9FF).copy(alpha = 0.16f), Color(0xFF5DA9FF).copy(alpha = 0.05f), Color.Transparent)))
                    .border(1.dp, Color(0xFF5DA9FF).copy(alpha = 0.24f), CircleShape)
            )
            // Inner dark disc sized to 56% of the mark width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.56f)
                    .aspectRatio(1f)
                    .clip(CircleShape)
                    .background(Brush.radialGradient(listOf(Color(0xFF181A1D), Color(0xFF030303))))
                    .border(1.dp, Color(0xFF5DA9FF).copy(alpha = 0.38f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Shield,
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = Color(0xFF5DA9FF)
                )
                // Shares the centred box with the icon, so the letter is drawn over the shield.
                Text("M", color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Black)
            }
        }

        // Надписи под маркером
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = 122.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 122 dp offset places the captions below the 75 dp half-height of the badge.
            Text(
                "M A G I C   V P N",
                modifier = Modifier.alpha(textAlpha),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "Защищённое соединение",
                modifier = Modifier.alpha(textAlpha),
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }

        // Тонкая прогресс-полоска внизу
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .height(72.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .width(132.dp)
                    .height(2.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.10f)),
                contentAlignment = Alignment.CenterStart
            ) {
                // The fill width tracks progress across the 132 dp track. It is hidden at once
                // when leaving turns true, not faded.
                Box(
                    modifier = Modifier
                        .width((progress * 132f).dp)
                        .height(2.dp)
                        .clip(CircleShape)
                        .alpha(if (leaving) 0f else 1f)
                        .background(Color(0xFF5DA9FF))
                )
            }
        }
    }
}
