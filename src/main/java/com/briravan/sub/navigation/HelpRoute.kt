/*
 * Shows the static help tab as a single LazyColumn. It holds a connection how-to, one row per
 * keyMetas entry with its coloured code, title and hint, a support note and two buttons. The only
 * state it touches is NavGraphState: the support button switches tabs through
 * navController.openTab, and the other button sets onboardingVisible to true. Nothing on this
 * screen reads data from the network or prefs.
 */
package com.briravan.sub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.ui.theme.CardDark

/** HELP: how to connect, what the key types mean, how to reach support, and the onboarding once more. */
@Composable
internal fun HelpRoute(state: NavGraphState) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The wordmark lambda lives in ComposableSingletons and is shared by reference, like the
        // other tabs' headers.
        item(content = ComposableSingletons.helpWordmark)
        item { SectionTitle("Как подключиться") }
        item {
            HelpCard(
                "1. Войдите кодом входа, URL подписки или ключом.\n" +
                    "2. На главном экране нажмите «Подключить» и разрешите VPN.\n" +
                    "3. Не подключается — выберите другой ключ во вкладке «Локации» или включите режим совместимости в настройках."
            )
        }
        item { SectionTitle("Типы ключей") }
        // One row per keyMetas entry, in list order. The same list colours the key badges and
        // fills the key guide on LOCATIONS, so the texts here match what the user sees there.
        items(keyMetas) { meta ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardDark).padding(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The badge draws the code in the key's colour over a 14% alpha tint of that same
                // colour.
                Text(
                    meta.code,
                    color = meta.color,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(meta.color.copy(alpha = 0.14f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(meta.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(meta.hint, color = TextSoft, fontSize = 12.sp, lineHeight = 16.sp)
                }
            }
        }
        item { SectionTitle("Поддержка") }
        item {
            // Points to the SUPPORT tab, which the button below opens.
            HelpCard("Опишите проблему в обращении — ответ придёт здесь же, во вкладке «Поддержка». Там же диагностика соединения, её отчёт можно отправить нам.")
        }
        item {
            // Switches tabs with openTab, the same call DevicesRoute uses to reach PROFILE.
            Button(
                onClick = { state.navController.openTab(Screen.SUPPORT.route) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Написать в поддержку") }
        }
        item {
            // Only ever sets the flag to true; nothing on this screen sets it back.
            OutlinedButton(onClick = { state.onboardingVisible.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Показать обучение снова")
            }
        }
        // Adds a bottom gap, because spacedBy only puts space between items, not after the last
        // one.
        item { Spacer(Modifier.height(12.dp)) }
    }
}

/**
 * A full-width CardDark card with body text in 85% white, used for each prose block on this tab.
 */
@Composable
private fun HelpCard(text: String) {
    Text(
        text,
        color = Color.White.copy(alpha = 0.85f),
        fontSize = 14.sp,
        lineHeight = 20.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardDark).padding(14.dp),
    )
}
