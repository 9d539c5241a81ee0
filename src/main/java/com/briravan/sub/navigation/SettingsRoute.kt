/*
 * Builds the settings screen as one scrolling list of cards, and holds the small helpers its cards
 * use. VPN option switches, the compatibility-mode rows and the DNS card write their value to the
 * shared NavGraphState and to preferences. When a VPN is connected, they then call
 * reconnectIfConnected, so the change takes effect at once. The Wi-Fi auto-protect section keeps
 * its own local copies of the enabled flag, the trusted-network list and the location-permission
 * flag, and re-reads the list from AutoProtect after each change. SettingsCard is the common
 * switch card; AmneziaWgCard and StealthModeCard own their state locally instead of going through
 * NavGraphState.
 */
package com.briravan.sub.navigation

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.briravan.sub.ui.components.AutoProtectSheet
import com.briravan.sub.ui.theme.CardDark
import com.briravan.sub.vpn.AutoProtect
import com.briravan.sub.vpn.MagicVpnState
import com.briravan.sub.vpn.MagicVpnStatus
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SettingsRoute(state: NavGraphState) {
    val context = state.context
    // Keyed on state, so the DNS click handler is created once per NavGraphState and reused across
    // recompositions; it receives the same pieces of state that cycleVpnDns takes.
    val cycleDns = remember(state) {
        CycleVpnDnsAction(
            state.prefs, state.context, state.vpnDnsMode, state.scope, state.snackbarHostState,
            state.lastSnackbarMessage, state.lastSnackbarAt,
        )
    }
    var wifiSheetOpen by remember { mutableStateOf(false) }
    // These three values are read from AutoProtect only on first composition, because remember has
    // no key. After that they change only through this screen's own handlers and the permission
    // result.
    var autoProtectOn by remember { mutableStateOf(AutoProtect.isEnabled(context)) }
    var trusted by remember { mutableStateOf(AutoProtect.trustedNetworks(context).toList()) }
    var canSeeNames by remember { mutableStateOf(AutoProtect.canSeeNetworkNames(context)) }
    // The permission result only updates canSeeNames. It does not trust the network by itself, so
    // after granting, the user taps "trust" again and the sheet's else-branch runs.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        canSeeNames = granted
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // item(content = …) takes a prebuilt item lambda from ComposableSingletons rather than an
        // inline block.
        item(content = ComposableSingletons.settingsWordmark)
        item { SectionTitle("Подключение") }
        item {
            VpnOptionCard(
                state, state.killSwitch, "kill_switch", "Kill switch", "Приложения не обходят туннель",
                "Когда включён, ни одно приложение не может пустить свой трафик мимо VPN, пока туннель поднят.\n\nВыключен по умолчанию: так приложения банков и операторов, которые сами выходят в сеть напрямую, продолжают работать.",
            )
        }
        item {
            VpnOptionCard(
                state, state.adaptiveMode, "adaptive_mode", "Адаптивный режим", "Распознаёт сайты в трафике для точных правил",
                "VPN смотрит, к какому сайту идёт соединение, и по этому выбирает маршрут: через туннель или напрямую. Без него правила видят только адреса.",
            )
        }
        item {
            VpnOptionCard(
                state, state.russianBypass, "russian_bypass", "Российские сайты напрямую", "Госуслуги, банки и сайты .ru — без VPN",
                "Российские сайты и адреса идут мимо туннеля: они открываются быстрее и не просят подтвердить, что вы в России.",
            )
        }
        item {
            VpnOptionCard(
                state, state.adBlock, "ad_block", "Блокировка рекламы", "Рекламные и следящие домены не открываются",
                "Запросы к рекламным доменам отклоняются ещё на этапе DNS, поэтому реклама в приложениях и на сайтах не загружается.",
            )
        }
        item(content = ComposableSingletons.fastDnsCard)
        item(content = ComposableSingletons.tlsFragmentCard)
        item(content = ComposableSingletons.unblockServicesCard)
        item { SectionTitle("DNS") }
        item {
            // If the saved mode matches no known option, the card shows the first option
            // (Cloudflare) instead of failing.
            val option = vpnDnsOptions.firstOrNull { it.mode == state.vpnDnsMode.value } ?: vpnDnsOptions.first()
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardDark).clickable(onClick = cycleDns).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("DNS в туннеле: ${option.label}", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("${option.primary} · ${option.secondary}", color = TextSoft, fontSize = 12.sp)
                }
                Text("Сменить", color = MagicBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        item { SectionTitle("Режим совместимости") }
        items(compatibilityModeOptions) { option ->
            val selected = option.mode == state.compatibilityMode.value
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CardDark)
                    .clickable {
                        // The order matters: memory state first, then preferences, then the
                        // reconnect. The restart is handed prefs and reads the value just saved.
                        state.compatibilityMode.value = option.mode
                        state.prefs.edit().putString("compatibility_mode", option.mode).apply()
                        reconnectIfConnected(state.context, state.prefs)
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick = null makes the radio button display-only, so the whole row's clickable
                // handles the tap and there is a single tap target.
                RadioButton(selected = selected, onClick = null)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(option.label, color = Color.White, fontSize = 14.sp)
                    Text(option.hint, color = TextSoft, fontSize = 12.sp)
                }
            }
        }
        item { SectionTitle("Другое") }
        item(content = ComposableSingletons.amneziaWgCard)
        item {
            SettingsCard(
                "Автозащита в Wi-Fi",
                "В чужих сетях VPN включается сам",
                autoProtectOn,
                "Когда телефон подключается к Wi-Fi, которую вы не отметили своей, туннель поднимается автоматически. В своих сетях (дом, работа) приложение не вмешивается.",
            ) { value ->
                autoProtectOn = value
                // Unlike the VPN option cards, this switch does not restart the tunnel; it only
                // stores the flag through AutoProtect.
                AutoProtect.setEnabled(context, value)
            }
        }
        item {
            Text(
                "Свои сети: ${trusted.size}",
                color = MagicBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Re-checked on every open, because the user may have granted or revoked
                    // location access in system settings since the screen was composed.
                    canSeeNames = AutoProtect.canSeeNetworkNames(context)
                    wifiSheetOpen = true
                }.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
        item(content = ComposableSingletons.stealthModeCard)
        item(content = ComposableSingletons.settingsAdBanner)
    }
    // The sheet sits outside the LazyColumn, so it is composed on top of the list rather than as a
    // scrolled item. The current SSID is read again on each recomposition while the sheet is open.
    if (wifiSheetOpen) {
        AutoProtectSheet(
            ssid = AutoProtect.currentSsid(context),
            trusted = trusted,
            hasLocationPermission = canSeeNames,
            onTrustCurrent = {
                if (!canSeeNames) {
                    // Without location permission the network name cannot be read, so this tap
                    // only requests the permission.
                    locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                } else {
                    // trustCurrentNetwork returns null when the phone is not on Wi-Fi. The list is
                    // re-read afterwards either way, so the count line and the sheet show what
                    // AutoProtect actually stored.
                    val ssid = AutoProtect.trustCurrentNetwork(context)
                    trusted = AutoProtect.trustedNetworks(context).toList()
                    state.say(if (ssid != null) "Сеть «$ssid» теперь своя" else "Телефон сейчас не в Wi-Fi")
                }
            },
            onForget = { ssid ->
                AutoProtect.forgetNetwork(context, ssid)
                trusted = AutoProtect.trustedNetworks(context).toList()
            },
            onClose = { wifiSheetOpen = false },
        )
    }
}

// One of the options toggleVpn and AutoProtect read from the preferences.
@Composable
private fun VpnOptionCard(
    state: NavGraphState,
    option: MutableState<Boolean>,
    key: String,
    title: String,
    subtitle: String,
    details: String,
) {
    // key is the preference name that this option's boolean is saved under. The same order as the
    // compatibility rows applies here: state, then prefs, then the reconnect that reads them.
    SettingsCard(title, subtitle, option.value, details) { value ->
        option.value = value
        state.prefs.edit().putBoolean(key, value).apply()
        reconnectIfConnected(state.context, state.prefs)
    }
}

// A running VPN restarts with the saved options at once; otherwise the next connect takes them.
private fun reconnectIfConnected(context: Context, prefs: SharedPreferences) {
    // A missing URL reads as "", so without a subscription no restart happens, even if the status
    // says connected.
    val url = prefs.getString("subscription_url", "").orEmpty()
    if (MagicVpnState.state.value.status == MagicVpnStatus.CONNECTED && url.isNotBlank()) {
        startVpnWithSavedOptions(context, prefs, url)
    }
}

// The DNS pairs MagicVpnConfigBuilder.dnsPairForMode knows, in the order the DNS card steps through them.
internal val vpnDnsOptions = listOf(
    VpnDnsOption("cloudflare", "Cloudflare", "1.1.1.1", "1.0.0.1"),
    VpnDnsOption("cloudflare_family", "Cloudflare Family", "1.1.1.3", "1.0.0.3"),
    VpnDnsOption("quad9", "Quad9", "9.9.9.9", "149.112.112.112"),
    VpnDnsOption("google", "Google", "8.8.8.8", "8.8.4.4"),
    VpnDnsOption("adguard", "AdGuard", "94.140.14.14", "94.140.15.15"),
    VpnDnsOption("opendns", "OpenDNS", "208.67.222.222", "208.67.220.220"),
    VpnDnsOption("cleanbrowsing", "CleanBrowsing", "185.228.168.9", "185.228.169.9"),
    VpnDnsOption("yandex", "Яндекс", "77.88.8.8", "77.88.8.1"),
)

/**
 * Steps vpn_dns_mode to the next option (after the last comes the first) and names it in a
 * snackbar. A running VPN reconnects with it; otherwise the next connect takes it.
 */
internal fun cycleVpnDns(
    prefs: SharedPreferences,
    context: Context,
    vpnDnsMode: MutableState<String>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
) {
    // indexOfFirst gives -1 for an unknown mode, and (-1 + 1) % 8 = 0 picks the first option. From
    // "yandex" (index 7), (7 + 1) % 8 = 0 wraps back to Cloudflare.
    val index = vpnDnsOptions.indexOfFirst { it.mode == vpnDnsMode.value }
    val next = vpnDnsOptions[(index + 1) % vpnDnsOptions.size]
    vpnDnsMode.value = next.mode
    // The preference is written before reconnectIfConnected, because the restart reads the DNS
    // mode from prefs rather than from vpnDnsMode.
    prefs.edit().putString("vpn_dns_mode", next.mode).apply()
    reconnectIfConnected(context, prefs)
    showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, "DNS: ${next.label} (${next.primary})")
}

// The tun stack and MTU variants MagicVpnConfigBuilder knows; "standard" is mixed with MTU 1360.
internal val compatibilityModeOptions = listOf(
    CompatibilityModeOption("standard", "Стандартный", "Стек mixed, MTU 1360 — подходит большинству сетей"),
    CompatibilityModeOption("gvisor_1200", "gVisor · MTU 1200", "Для мобильных сетей, где рвутся большие пакеты"),
    CompatibilityModeOption("gvisor_1280", "gVisor · MTU 1280", "Если сайты грузятся наполовину или не грузятся"),
    CompatibilityModeOption("gvisor_1400", "gVisor · MTU 1400", "Стек gVisor с почти обычным размером пакета"),
    CompatibilityModeOption("gvisor_9000", "gVisor · MTU 9000", "Максимальная скорость на стабильных сетях"),
    CompatibilityModeOption("mixed_1200", "Mixed · MTU 1200", "Для мобильных сетей, где рвутся большие пакеты"),
    CompatibilityModeOption("mixed_1280", "Mixed · MTU 1280", "Если сайты грузятся наполовину или не грузятся"),
    CompatibilityModeOption("mixed_1400", "Mixed · MTU 1400", "Стек mixed с почти обычным размером пакета"),
    CompatibilityModeOption("mixed_9000", "Mixed · MTU 9000", "Максимальная скорость на стабильных сетях"),
)

// A switch card; the details text opens under it on a tap.
@Composable
internal fun SettingsCard(
    title: String,
    subtitle: String,
    checked: Boolean,
    details: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Whether the details are open lives only in this card's composition, so every card opens and
    // closes on its own and starts closed.
    var open by remember { mutableStateOf(false) }
    // The whole card toggles the details; the switch inside reports its changes separately through
    // onCheckedChange.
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
    // Opens the "magic_vpn" preference file directly through the Context instead of taking prefs
    // from NavGraphState. It is remembered so the lookup is not repeated on each recomposition.
    val prefs = remember { context.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE) }
    var enabled by remember { mutableStateOf(prefs.getBoolean("amnezia_wg_enabled", false)) }
    SettingsCard(
        "AmneziaWG",
        "Отдельный протокол со своими странами",
        enabled,
        "Когда переключатель включён, в «Локациях» показываются страны AmneziaWG вместо обычных ключей.",
    ) { value ->
        enabled = value
        // Saved without a reconnect, since this flag changes what the locations list shows rather
        // than the running tunnel's options.
        prefs.edit().putBoolean("amnezia_wg_enabled", value).apply()
    }
}

// The calculator disguise: on/off through StealthManager and its secret code (digits only).
@Composable
internal fun StealthModeCard() {
    val context = LocalContext.current
    // The enabled flag is read from StealthManager once; later changes come only from this card's
    // switch.
    var enabled by remember { mutableStateOf(StealthManager.isEnabled(context)) }
    var pin by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth()) {
        SettingsCard(
            "Режим калькулятора",
            "Приложение прячется под калькулятор, вход по секретному коду и «=»",
            enabled,
            "Значок приложения становится калькулятором. Чтобы открыть VPN, наберите секретный код и нажмите «=». Пока свой код не задан, действует ${StealthManager.DEFAULT_PIN}.",
        ) { value ->
            enabled = value
            StealthManager.setEnabled(context, value)
        }
        OutlinedTextField(
            value = pin,
            onValueChange = { value -> pin = value.filter { it.isDigit() } },
            label = ComposableSingletons.secretCodeLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        )
        Button(onClick = {
            if (pin.isBlank()) {
                note = "Введите код из цифр — пустой код не сохраняется"
            } else {
                // The entered code stays in the field after saving, and only the note below
                // confirms the save.
                StealthManager.setPin(context, pin)
                note = "Код сохранён"
            }
        }, modifier = Modifier.padding(top = 8.dp)) {
            Text("Сохранить код")
        }
        note?.let { Text(it, color = TextSoft, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
    }
}
