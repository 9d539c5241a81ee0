/*
 * Supplies the fixed composable lambdas that the navigation screens pass into Material 3 slots and
 * lazy-list items: a snackbar bubble, labels, placeholders, icons, empty-list hints, wordmarks, ad
 * banners and settings cards. Each lambda is a property of one object, so it is built once when
 * the object initializes, and callers get the same instance on every recomposition. The three
 * toggle cards defined inline each load a boolean from shared preferences into Compose state. A
 * launched effect mirrors that state into a MagicVpnConfigBuilder field. A change callback then
 * updates the state, the preferences, the builder and the log, in that order.
 */
package com.briravan.sub.navigation

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.MagicLog
import com.briravan.sub.ui.AdBanner
import com.briravan.sub.vpn.MagicVpnConfigBuilder

/**
 * The receiver type tells where each lambda fits: LazyItemScope ones are list item content,
 * RowScope ones are button content, and plain ones fill slots such as labels, titles, icons and
 * placeholders.
 */
internal object ComposableSingletons {
    /**
     * The outer full-width box with padding only centers the bubble. The bubble's size comes from
     * its text, not from the screen width.
     */
    internal val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // Modifier order matters here. Clip comes before background so the fill has rounded
            // corners. The border reuses the same 20.dp shape so it follows those corners. Padding
            // comes last so the text sits inside the border rather than outside it.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xF211151C))
                    .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Only the message is drawn. Any action label or dismiss action carried in the
                // snackbar visuals is not rendered by this lambda.
                Text(
                    text = data.visuals.message,
                    color = Color.White,
                    fontSize = 14.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }

    /**
     * Spans the full width so that the center alignment places the label in the middle of the
     * field it labels.
     */
    internal val loginCodeLabel: @Composable () -> Unit = {
        Text(
            text = "Код входа, URL подписки или ключ",
            modifier = Modifier.fillMaxWidth(),
            color = TextSoft,
            textAlign = TextAlign.Center
        )
    }

    internal val locationsWordmark: @Composable LazyItemScope.() -> Unit = {
        MagicWordmark()
    }

    /**
     * Uses smaller text at 0.65 alpha so it reads as a note under the AmneziaWG location list
     * rather than as an entry.
     */
    internal val amneziaWgLocationsHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Включён AmneziaWG — трафик идёт через него, поэтому здесь его страны. Выключите переключатель в настройках, чтобы вернуться к обычным ключам.",
            modifier = Modifier.padding(vertical = 4.dp),
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }

    internal val amneziaWgLocationsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Страны AmneziaWG")
    }

    /**
     * Each of these three empty-state items passes a heading and a one-line guidance text to
     * EmptyHint. Which one appears, and when, is left to the list that includes it.
     */
    internal val noLocationsFound: @Composable LazyItemScope.() -> Unit = {
        EmptyHint(
            "Ничего не найдено",
            "Проверьте название страны, город или код локации."
        )
    }

    internal val noFavouriteLocations: @Composable LazyItemScope.() -> Unit = {
        EmptyHint(
            "Избранных локаций пока нет",
            "Нажмите звездочку рядом с сервером, чтобы он появился здесь."
        )
    }

    internal val noPremiumLocations: @Composable LazyItemScope.() -> Unit = {
        EmptyHint(
            "Премиум-локации не найдены",
            "Купленные премиум-опции появятся в этом разделе."
        )
    }

    /**
     * Each screen gets its own banner property, although this one and the other banner lambdas are
     * built the same way.
     */
    internal val locationsAdBanner: @Composable LazyItemScope.() -> Unit = {
        AdBanner(modifier = Modifier.fillMaxWidth())
    }

    /**
     * Has a content description, unlike premiumIcon, so accessibility services can announce what
     * this icon opens.
     */
    internal val keyHelpIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.HelpOutline,
            contentDescription = "Какой ключ выбрать",
            modifier = Modifier.size(20.dp),
            tint = MagicBlue
        )
    }

    internal val devicesWordmark: @Composable LazyItemScope.() -> Unit = {
        MagicWordmark()
    }

    internal val devicesAdBanner: @Composable LazyItemScope.() -> Unit = {
        AdBanner(modifier = Modifier.fillMaxWidth())
    }

    /**
     * RowScope receivers let these texts sit directly in the content slot of dialog buttons.
     */
    internal val resetDevicesConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = "Сбросить")
    }

    internal val resetDevicesCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val resetDevicesTitle: @Composable () -> Unit = {
        Text(text = "Сбросить привязки устройств?")
    }

    internal val resetDevicesMessage: @Composable () -> Unit = {
        Text(
            text = "Все привязанные устройства отвяжутся и привяжутся заново при следующем подключении. Ключи менять не нужно."
        )
    }

    internal val supportWordmark: @Composable LazyItemScope.() -> Unit = {
        MagicWordmark()
    }

    internal val supportReplyPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Напишите ответ или уточнение...",
            color = TextSoft
        )
    }

    internal val profileWordmark: @Composable LazyItemScope.() -> Unit = {
        MagicWordmark()
    }

    /**
     * A null content description makes accessibility services skip this icon, so any text next to
     * it has to carry the meaning.
     */
    internal val premiumIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.WorkspacePremium, contentDescription = null, modifier = Modifier.size(20.dp), tint = MagicBlue)
    }

    internal val profileAdBanner: @Composable LazyItemScope.() -> Unit = {
        AdBanner(modifier = Modifier.fillMaxWidth())
    }

    internal val helpWordmark: @Composable LazyItemScope.() -> Unit = {
        MagicWordmark()
    }

    internal val settingsWordmark: @Composable LazyItemScope.() -> Unit = {
        MagicWordmark()
    }

    /**
     * The three settings cards below all read and write the same "magic_vpn" preferences file.
     */
    internal val fastDnsCard: @Composable LazyItemScope.() -> Unit = {
        val context = LocalContext.current
        val prefs = remember { context.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE) }
        var enabled by remember { mutableStateOf(prefs.getBoolean("fast_dns_enabled", false)) }
        // Pushes the stored value into the VPN config whenever it changes.
        LaunchedEffect(enabled) {
            // Also runs on the first composition, so the builder gets the stored value before the
            // user touches the switch. The state is read from preferences only when the item first
            // enters composition. Later writes to the file by other code are not picked up here.
            MagicVpnConfigBuilder.fastDnsEnabled = enabled
        }
        SettingsCard(
            "Быстрый DNS",
            "Спрашивать адреса сайтов одним пакетом вместо отдельного соединения",
            enabled,
            "Обычно приложение открывает под каждый запрос имени отдельное соединение через туннель — надёжно, но на страницу с десятками адресов уходит время.\n\nБыстрый режим шлёт запрос одним пакетом. На части сетей это заметно ускоряет открытие приложений, на других наоборот даёт сбои — если после включения что-то перестало открываться, верните обратно.",
            remember<(Boolean) -> Unit>(prefs) {
                { value ->
                    enabled = value
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a later read in this process already sees the new value.
                    prefs.edit().putBoolean("fast_dns_enabled", value).apply()
                    // Sets the builder right away instead of waiting for the effect. The effect
                    // then runs again for the new key and writes the same value once more.
                    MagicVpnConfigBuilder.fastDnsEnabled = value
                    // The log line records only the new on or off state, which keeps it consistent
                    // with the preference just written.
                    MagicLog.i("settings", "Быстрый DNS: " + (if (value) "включён" else "выключен"))
                }
            }
        )
    }

    /**
     * Defaults to false when the key is absent, matching the fast DNS card. The callback is
     * remembered with prefs as its key, so SettingsCard receives a stable lambda across
     * recompositions.
     */
    internal val tlsFragmentCard: @Composable LazyItemScope.() -> Unit = {
        val context = LocalContext.current
        val prefs = remember { context.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE) }
        var enabled by remember { mutableStateOf(prefs.getBoolean("tls_fragment_enabled", false)) }
        // Pushes the stored value into the VPN config whenever it changes.
        LaunchedEffect(enabled) {
            // Keyed on enabled, so each toggle restarts the effect with the new value.
            MagicVpnConfigBuilder.tlsFragmentEnabled = enabled
        }
        SettingsCard(
            "Фрагментация TLS",
            "Режет первый пакет на части, чтобы провайдер не увидел имя сайта",
            enabled,
            "При открытии сайта первым уходит пакет с его именем — по нему провайдер и решает, пропускать ли вас. Здесь пакет режется на части, и целиком имя в одном куске не видно.\n\nПо умолчанию выключена: она замедляет загрузку файлов, видео и картинок — их тянут десятки коротких соединений, и на каждом фрагментация отнимает время.\n\nВключайте, если сайты не открываются именно из-за провайдера: туннель подключился, а страницы внутри него не грузятся.",
            remember<(Boolean) -> Unit>(prefs) {
                { value ->
                    enabled = value
                    prefs.edit().putBoolean("tls_fragment_enabled", value).apply()
                    MagicVpnConfigBuilder.tlsFragmentEnabled = value
                    MagicLog.i("settings", "Фрагментация TLS: " + (if (value) "включена" else "выключена"))
                }
            }
        )
    }

    /**
     * Unlike the other two cards, this one defaults to true. A missing key therefore means the
     * feature is on, both in the UI and in the builder.
     */
    internal val unblockServicesCard: @Composable LazyItemScope.() -> Unit = {
        val context = LocalContext.current
        val prefs = remember { context.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE) }
        var unblock by remember { mutableStateOf(prefs.getBoolean("unblock_services_enabled", true)) }
        // Pushes the stored value into the VPN config whenever it changes.
        LaunchedEffect(unblock) {
            // On first composition this pushes true into the builder even if the preference was
            // never written.
            MagicVpnConfigBuilder.unblockServicesEnabled = unblock
        }
        SettingsCard(
            "Разблокировка сервисов",
            "ChatGPT, Claude, Netflix, Spotify, PayPal — всегда через VPN",
            unblock,
            "Некоторые сервисы закрываются от России сами: им важно, из какой страны вы пришли. Эти домены всегда идут через VPN и получают заграничный адрес, даже если включён прямой доступ к РФ-сайтам.",
            remember<(Boolean) -> Unit>(prefs) {
                { value ->
                    unblock = value
                    // The key name here must match the one read above, or the card would revert to
                    // the default of true after recreation.
                    prefs.edit().putBoolean("unblock_services_enabled", value).apply()
                    MagicVpnConfigBuilder.unblockServicesEnabled = value
                    MagicLog.i("settings", "Разблокировка сервисов: " + (if (value) "включена" else "выключена"))
                }
            }
        )
    }

    /**
     * These cards are delegated whole. Whatever state they keep lives inside AmneziaWgCard and
     * StealthModeCard, not here.
     */
    internal val amneziaWgCard: @Composable LazyItemScope.() -> Unit = {
        AmneziaWgCard()
    }

    internal val stealthModeCard: @Composable LazyItemScope.() -> Unit = {
        StealthModeCard()
    }

    internal val settingsAdBanner: @Composable LazyItemScope.() -> Unit = {
        AdBanner(modifier = Modifier.fillMaxWidth())
    }

    /**
     * Only a label. This lambda does not restrict input to digits.
     */
    internal val secretCodeLabel: @Composable () -> Unit = {
        Text(text = "Секретный код (только цифры)")
    }

    /**
     * Status icons are drawn as text glyphs at 15.sp rather than as vector icons, so how they look
     * depends on the device's emoji font.
     */
    internal val downloadingIcon: @Composable () -> Unit = {
        Text(text = "\u2b07\ufe0f", fontSize = 15.sp)
    }

    internal val waitingIcon: @Composable () -> Unit = {
        Text(text = "\u23f3", fontSize = 15.sp)
    }

    internal val downloadedIcon: @Composable () -> Unit = {
        Text(text = "\u2714\ufe0f", fontSize = 15.sp)
    }

    internal val rewardIcon: @Composable () -> Unit = {
        Text(text = "\ud83d\udcfa", fontSize = 15.sp)
    }
}
