/*
 * Draws a step-by-step first-start tour over the navigation graph. Elements tagged with
 * onboardingTarget record their bounds, relative to the root, in state.onboardingTargets each time
 * they are placed. OnboardingOverlay looks up the bounds for the current step's tag, frames them,
 * and shows a card that moves through onboardingSteps using a local index. Finishing or skipping
 * saves the onboarding_done flag and sets state.onboardingVisible to false. The overlay never
 * removes itself: it goes away only through that value.
 */
package com.briravan.sub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.ui.theme.CardDark
import kotlin.math.roundToInt

// Label of the onboarding "skip" text button.
internal val OnboardingSkipButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Пропустить",
        color = Color.White.copy(alpha = 0.55f),
        fontSize = 13.sp
    )
}

// Label of the onboarding "back" text button.
internal val OnboardingBackButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Назад",
        color = Color.White.copy(alpha = 0.6f)
    )
}

// The first-start tour; each step points at the bottom-bar tab whose route is its tag.
internal val onboardingSteps = listOf(
    OnboardingStep(
        Screen.HOME.route, "Подключение",
        "На главном экране одна кнопка: «Подключить». Приложение само выберет рабочий ключ.",
        "При первом подключении Android спросит разрешение на VPN — разрешите его.",
    ),
    OnboardingStep(
        Screen.LOCATIONS.route, "Локации",
        "Здесь страны и типы ключей. Выберите сервер или оставьте автоматический выбор.",
        "Звёздочкой отмечайте серверы, которые нравятся.",
    ),
    OnboardingStep(Screen.PROFILE.route, "Профиль", "Баланс, подписки, тарифы и промокоды."),
    OnboardingStep(
        Screen.SUPPORT.route, "Поддержка",
        "Если что-то не работает — напишите нам или запустите диагностику.",
    ),
    OnboardingStep(
        Screen.HELP.route, "Помощь",
        "Ответы на частые вопросы. Отсюда же это обучение можно открыть снова.",
    ),
)

// Records where the element named tag is on screen, so the onboarding step with that tag can point at it.
internal fun Modifier.onboardingTarget(state: NavGraphState, tag: String): Modifier =
    onGloballyPositioned { state.onboardingTargets[tag] = it.boundsInRoot() }

// Finishing or skipping the tour hides it for good (HELP can open it again).
private fun finishOnboarding(state: NavGraphState) {
    // apply() writes the flag in the background, while the visible flag is cleared at once. The
    // overlay closes without waiting for the write to finish.
    state.prefs.edit().putBoolean("onboarding_done", true).apply()
    state.onboardingVisible.value = false
}

/** The tour over the whole graph: a dimmed screen, a frame around the step's element and the step's card. */
@Composable
internal fun OnboardingOverlay(state: NavGraphState) {
    // The step index lives in plain remember, not rememberSaveable. If the overlay is recreated,
    // the tour starts again at step 1. The index stays within 0..lastIndex because Back appears
    // only above 0 and Next finishes at the last step.
    var index by remember { mutableIntStateOf(0) }
    val step = onboardingSteps[index]
    val density = LocalDensity.current
    // The dimmed layer fills the screen and has an empty click handler with no ripple. Taps
    // outside the card are swallowed here and never reach the screens underneath.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.72f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
    ) {
        // Until the tagged element has been placed there are no bounds for its tag, so no frame is
        // drawn and only the card shows.
        state.onboardingTargets[step.tag]?.let { r ->
            val pad = with(density) { 6.dp.toPx() }
            // The frame is the target grown by 6 dp on each side. For example, at density 2 the
            // pad is 12 px, so a tab at left 100, top 1500, sized 200×120 px gets a frame at (88,
            // 1488) sized 224×144 px, which is 112×72 dp.
            Box(
                Modifier
                    .offset { IntOffset((r.left - pad).roundToInt(), (r.top - pad).roundToInt()) }
                    .size(with(density) { (r.width + 2 * pad).toDp() }, with(density) { (r.height + 2 * pad).toDp() })
                    .border(2.dp, MagicBlue, RoundedCornerShape(14.dp)),
            )
        }
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(24.dp)
                .widthIn(max = 380.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(CardDark)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The counter is 1-based: the third of five steps reads 3 / 5.
            Text("${index + 1} / ${onboardingSteps.size}", color = MagicBlue, fontSize = 12.sp)
            Text(step.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(step.body, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, lineHeight = 20.sp)
            // A blank hint draws no line, so that step's card is one line shorter.
            if (step.hint.isNotBlank()) Text(step.hint, color = TextSoft, fontSize = 12.sp, lineHeight = 16.sp)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Back appears only from the second step on, so index can never drop below zero.
                if (index > 0) TextButton(onClick = { index-- }, content = OnboardingBackButtonContent)
                Spacer(Modifier.weight(1f))
                // Skip ends the tour from any step, exactly as finishing does.
                TextButton(onClick = { finishOnboarding(state) }, content = OnboardingSkipButtonContent)
                // Next advances until the last step, where the same button finishes the tour
                // instead. This is why index never passes lastIndex.
                Button(onClick = { if (index < onboardingSteps.lastIndex) index++ else finishOnboarding(state) }) {
                    // The label follows the same test as the click, so the button reads "Готово"
                    // only when a tap will finish the tour.
                    Text(if (index < onboardingSteps.lastIndex) "Далее" else "Готово")
                }
            }
        }
    }
}
