/*
 * Shows a referral sheet inside MagicSheet. It picks one of three views: a loading message, a
 * failure message with a retry button, or the full content built from a nullable ReferralUi. The
 * full content shows the terms, the invite link with copy and share buttons, a nick editor and
 * four counters. The nick text lives in local state that is seeded from ui.nick. Saving goes
 * through saveNick, which validates the text and passes the cleaned nick to onSaveNick, while a
 * local error overrides the error carried in ui.
 */
package com.briravan.sub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colours shared by ReferralSheet and Stat; FieldBg is used both for the nick field and for the
 * stat cells.
 */
private val GreenLine = Color(0xFF21C78A)
private val Muted = Color(0xFF9AA6B8)
private val FieldBg = Color(0xFF151D2A)
private val FieldEdge = Color(0xFF1E2D3D)
private val BadRed = Color(0xFFFF5F6D)

@Composable
fun ReferralSheet(
    ui: ReferralUi?,
    loading: Boolean,
    failed: String,
    checking: Boolean,
    onReload: () -> Unit,
    onSaveNick: (String) -> Unit,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Holds the field's text across recompositions and starts empty until the effect below copies
    // ui.nick into it.
    var nick by remember { mutableStateOf("") }
    // Set only by saveNick and cleared on every edit; an empty string means there is no local
    // error.
    var nickError by remember { mutableStateOf("") }
    // Keyed on ui?.nick, so the field is reseeded only when that value changes, not on every
    // recomposition. A change that arrives while ui carries a nickError leaves the typed text in
    // place.
    LaunchedEffect(ui?.nick) {
        if (ui != null && ui.nickError.isBlank()) nick = ui.nick
    }
    // Uses nickLink, falls back to link when nickLink is blank, and trims the result; for example
    // nickLink "" and link " x " give "x". When ui or nickLink is null, the safe-call chain ends
    // in null and the result is "".
    val shownLink = (ui?.nickLink?.ifBlank { ui?.link } ?: "")
        .trim()
    // The local error from saveNick wins over the nick error in ui. Typing clears only the local
    // one.
    val shownError = nickError.ifBlank { ui?.nickError ?: "" }

    // compact comes from MagicSheet and is passed as small or compact to every child, so the whole
    // sheet shrinks together.
    MagicSheet(onClose = onClose) { compact ->
        SheetTitle("Приглашайте друзей", icon = { Text("🎁") }, tone = SheetTone.Green)
        SheetGap(6)

        // The branch order matters: loading is checked before failed, so a failure text stays
        // hidden for as long as loading is true.
        when {
            loading -> SheetText("Загружаем вашу ссылку…", centered = true, small = compact)

            // A blank failed string means no failure; any other text is shown as is above the
            // retry and close buttons.
            failed.isNotBlank() -> {
                SheetText(failed, centered = true, small = compact)
                SheetStack {
                    SheetButton("Попробовать снова", onReload, small = compact)
                    SheetButton("Закрыть", onClose, tone = SheetButtonTone.Ghost, small = compact)
                }
            }

            else -> {
                SheetText(
                    buildString {
                        // A non-blank termsText is used verbatim, with the no-time-limit sentence
                        // added only when percent > 0. Otherwise the line is built from the fields
                        // below, each defaulting to 0. For example, with blank bonusLine,
                        // inviteBonusRub 100, minPaymentRub 300 and percent 10 it reads "100 ₽
                        // приходят после первой оплаты друга от 300 ₽, и дальше 10% …".
                        append(ui?.termsText?.takeIf { it.isNotBlank() }?.let {
                            if ((ui?.percent ?: 0) > 0) "$it Процент идёт без ограничения по времени." else it
                        } ?: buildString {
                            // Only the first character of bonusLine is uppercased, so it can open
                            // the sentence while the rest stays untouched.
                            append(ui?.bonusLine?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() } ?: "${ui?.inviteBonusRub ?: 0} ₽ приходят")
                            append(" после первой оплаты друга от ")
                            append(ui?.minPaymentRub ?: 0)
                            append(" ₽, и дальше ")
                            append(ui?.percent ?: 0)
                            append("% с каждого его пополнения — без ограничения по времени.")
                        })
                    },
                    centered = true,
                    small = compact
                )

                SheetGap(14)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(GreenLine.copy(alpha = 0.10f))
                        .border(1.dp, GreenLine.copy(alpha = 0.32f), RoundedCornerShape(16.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    // A placeholder stands in while shownLink is blank, which covers both a null
                    // ui and links that are still empty.
                    Text(
                        if (shownLink.isBlank()) {
                            "Ссылка появится через секунду"
                        } else {
                            shownLink
                        },
                        color = Color.White,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }

                SheetStack(compact = true) {
                    // Both buttons are disabled while the link is blank, so onCopy and onShare are
                    // only reachable with a non-empty, trimmed link.
                    SheetButton("Копировать ссылку", { onCopy(shownLink) }, enabled = shownLink.isNotBlank(), small = compact)
                    SheetButton(
                        "Поделиться с текстом",
                        { onShare(shownLink) },
                        tone = SheetButtonTone.Ghost,
                        enabled = shownLink.isNotBlank(),
                        small = compact
                    )
                }

                SheetGap(18)
                Text(
                    "СВОЁ ИМЯ В ССЫЛКЕ",
                    color = Muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )

                SheetGap(8)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(FieldBg)
                        .border(1.dp, FieldEdge, RoundedCornerShape(16.dp))
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A fixed prefix drawn beside the field; it is not part of nick and is never
                    // sent to onSaveNick.
                    Text("invite.example/@", color = Muted, fontSize = 12.sp)
                    // Input is filtered the same way saveNick filters it: Latin letters, digits and _
                    // only, at most 24 chars, lowercased. The Done key runs the same saveNick as the
                    // save button, and likewise not while a check runs.
                    BasicTextField(
                        value = nick,
                        onValueChange = {
                            val safe = it.filter { c -> (c.isLetterOrDigit() && c.code < 128) || c == '_' }.take(24).lowercase()
                            nick = safe
                            nickError = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { if (!checking) saveNick(ui, nick, onSaveNick) { nickError = it } }
                        )
                    )
                }

                SheetGap(8)
                // checking is tested first, so the label shows the check in progress even when a
                // nick is already held.
                val saveLabel = when {
                    checking -> "Проверяем имя…"
                    ui?.nick?.isNotBlank() == true -> "Сменить имя"
                    else -> "Занять имя"
                }
                // The button is enabled when no check runs, the field is non-empty and the text
                // differs from ui.nick. A one- or two-character nick still enables it, so saveNick
                // can report the length error.
                SheetButton(
                    saveLabel,
                    {
                        saveNick(ui, nick, onSaveNick) { nickError = it }
                    },
                    enabled = !checking && nick.isNotBlank() && nick != ui?.nick,
                    tone = SheetButtonTone.Ghost,
                    small = compact
                )
                SheetGap(8)
                // shownError takes priority over both hints, and the colour uses the same test, so
                // red appears only together with an error text.
                Text(
                    when {
                        shownError.isNotBlank() -> shownError
                        ui?.nick?.isNotBlank() == true -> "Имя занято за вами — другой человек такую же ссылку поставить не сможет."
                        else -> "Латиница, цифры и _, от 3 знаков. Занятое кем-то имя взять не выйдет."
                    },
                    color = if (shownError.isNotBlank()) BadRed else Muted,
                    fontSize = 11.5.sp,
                    lineHeight = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )

                SheetGap(18)
                // The four cells have equal weight, so each takes a quarter of the row width less
                // the 8 dp gaps.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Stat("ПЕРЕХОДОВ", "${ui?.clicks ?: 0}", Modifier.weight(1f))
                    Stat("ПРИШЛИ", "${ui?.invited ?: 0}", Modifier.weight(1f))
                    Stat("ОПЛАТИЛИ", "${ui?.paid ?: 0}", Modifier.weight(1f))
                    Stat("ЗАРАБОТАНО", "${ui?.earnings ?: 0} ₽", Modifier.weight(1f))
                }
                // A second close button at the bottom, so the sheet can be dismissed without
                // scrolling back to the top.
                SheetStack(compact = true) {
                    SheetButton("Закрыть", onClose, tone = SheetButtonTone.Ghost, small = compact)
                }
            }
        }
    }
}

/**
 * Filters the text again in the same way as the field, so the Done key and the button apply
 * identical rules. It then rejects results shorter than 3, does nothing for an unchanged nick, and
 * otherwise forwards the cleaned value. For example, "Ab_1!" becomes "ab_1" and is sent, while
 * "a-b" becomes "ab" and fails the length check.
 */
private fun saveNick(ui: ReferralUi?, raw: String, onSaveNick: (String) -> Unit, setError: (String) -> Unit) {
    val clean = raw.filter { (it.isLetterOrDigit() && it.code < 128) || it == '_' }.take(24).lowercase()
    if (clean.length < 3) {
        setError("Нужно хотя бы 3 знака: латиница, цифры и _")
        return
    }
    // The comparison uses the cleaned value, so a text that differs from ui.nick only in case or
    // dropped characters sends nothing and just clears the local error.
    if (clean == ui?.nick) {
        setError("")
        return
    }
    // The local error is cleared before the callback, so the result of the check can show through
    // ui.nickError instead of being hidden by an old local message.
    setError("")
    onSaveNick(clean)
}

@Composable
private fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(FieldBg)
            .padding(horizontal = 2.dp, vertical = 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = Muted, fontSize = 8.5.sp, lineHeight = 11.sp, textAlign = TextAlign.Center)
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
