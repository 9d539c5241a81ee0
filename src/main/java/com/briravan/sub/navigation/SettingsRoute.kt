package com.briravan.sub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.StealthManager
import com.briravan.sub.ui.theme.CardDark

@Composable
internal fun SettingsRoute(state: NavGraphState) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = ComposableSingletons.lambda2060348227)
    }
}

// A switch card; the details text opens under it on a tap.
@Composable
internal fun SettingsCard(
    title: String,
    subtitle: String,
    checked: Boolean,
    details: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardDark).clickable { open = !open }.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = TextSoft, fontSize = 12.sp)
            }
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
        if (open) Text(details, color = TextSoft, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 10.dp))
    }
}

// The AmneziaWG switch; LOCATIONS reads the same "amnezia_wg_enabled" preference.
@Composable
internal fun AmneziaWgCard() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("magic_vpn", 0) }
    var enabled by remember { mutableStateOf(prefs.getBoolean("amnezia_wg_enabled", false)) }
    SettingsCard(
        "AmneziaWG",
        "Отдельный протокол со своими странами",
        enabled,
        "Когда переключатель включён, в «Локациях» показываются страны AmneziaWG вместо обычных ключей.",
    ) { value ->
        enabled = value
        prefs.edit().putBoolean("amnezia_wg_enabled", value).apply()
    }
}

// The calculator disguise: on/off through StealthManager and its secret code (digits only).
@Composable
internal fun StealthModeCard() {
    val context = LocalContext.current
    var enabled by remember { mutableStateOf(StealthManager.isEnabled(context)) }
    var pin by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardDark).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Режим калькулятора", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("Приложение прячется под калькулятор, вход по секретному коду и «=»", color = TextSoft, fontSize = 12.sp)
            }
            Switch(checked = enabled, onCheckedChange = { value ->
                enabled = value
                StealthManager.setEnabled(context, value)
            })
        }
        OutlinedTextField(
            value = pin,
            onValueChange = { value -> pin = value.filter { it.isDigit() } },
            label = ComposableSingletons.lambda625494920,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        )
        Button(onClick = { if (pin.isNotBlank()) StealthManager.setPin(context, pin) }, modifier = Modifier.padding(top = 8.dp)) {
            Text("Сохранить код")
        }
    }
}
