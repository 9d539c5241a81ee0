/*
 * Builds the locations tab, where the user picks the key or location the VPN uses. Subscription
 * nodes are split into smart-location entries and ordinary keys. The keys are filtered by the
 * chosen view and the search text, grouped under the place parsed from each name, and shown with a
 * ping. The ping comes from the engine's key health while connected and from KeyProbe otherwise.
 * Choosing writes selected_location to both state and prefs and restarts a connected VPN;
 * favourites live in the favorite_locations string set. With AmneziaWG enabled in prefs, the key
 * list is replaced by the site's AWG countries.
 */
package com.briravan.sub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.data.api.AwgLocation
import com.briravan.sub.ui.components.MagicSheet
import com.briravan.sub.ui.theme.CardDark
import com.briravan.sub.ui.theme.Orange
import com.briravan.sub.vpn.KeyProbe
import com.briravan.sub.vpn.MagicVpnConfigBuilder
import com.briravan.sub.vpn.MagicVpnNodeInfo
import com.briravan.sub.vpn.MagicVpnState
import com.briravan.sub.vpn.MagicVpnStatus

// The auto entry's value: a smart location text, which the builder reads as "pick the key itself"
// (the same value the VPN service falls back to when a pinned key fails).
private const val SMART_LOCATION = "Обход белых списков"

/**
 * Only ALL also shows the AUTO row; FAVOURITES and PREMIUM show keys alone.
 */
private enum class LocationsView { ALL, FAVOURITES, PREMIUM }

// Words of a key's name that tell its type, not its place.
private val KEY_WORDS = setOf(
    "vless", "reality", "tcp", "ws", "grpc", "httpupgrade", "hy2", "hysteria", "hysteria2", "tls", "trojan",
    "tuic", "ss", "shadowsocks", "cdn", "vision", "service", "·", "/", "|", "-",
)

// The place a key's name names: the name without its key-type words and the "#n" of repeated names.
private fun locationOf(name: String): String =
    name.replace(Regex("#\\d+"), " ").split(Regex("\\s+"))
        .filterNot { word -> word.isEmpty() || word.lowercase().split('-').all { it in KEY_WORDS } }
        .joinToString(" ").trimEnd(',', ' ').ifBlank { name }

// The country code of a flag emoji in text ("🇩🇪" → "DE"), or "".
private fun flagCode(text: String): String =
    text.codePoints().toArray().filter { it in 0x1F1E6..0x1F1FF }.take(2)
        .joinToString("") { ('A' + (it - 0x1F1E6)).toString() }

/**
 * Matches "premium" in Latin or Cyrillic, in any case, anywhere in the name.
 */
private fun isPremium(name: String) = name.contains("premium", ignoreCase = true) || name.contains("премиум", ignoreCase = true)

/**
 * null means no measurement yet. A positive value is milliseconds, and zero or a negative value
 * means the probe got no answer.
 */
private fun pingText(ms: Int?): String = when {
    ms == null -> "…"
    ms > 0 -> "$ms мс"
    else -> "нет ответа"
}

@Composable
internal fun LocationsRoute(state: NavGraphState) {
    // Read afresh on each recomposition, so refreshed nodes restart the probe effect below.
    val nodes = state.availableNodes.value
    val connected = state.vpnState.value.status == MagicVpnStatus.CONNECTED
    val keyHealth by MagicVpnState.keyHealth.collectAsState()
    // remember reads the pref once while this screen stays in composition, so the effect keyed on
    // awgOn runs once per entry.
    val awgOn = remember { state.prefs.getBoolean("amnezia_wg_enabled", false) }
    var awgLocations by remember { mutableStateOf<List<AwgLocation>>(emptyList()) }
    // Keyed by KeyProbe.idOf(node), not by node name.
    var probed by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // toSet takes a copy, so the + and - in toggleFavourite never touch the set that
    // SharedPreferences returned.
    var favourites by remember { mutableStateOf(state.prefs.getStringSet("favorite_locations", emptySet()).orEmpty().toSet()) }
    var view by remember { mutableStateOf(LocationsView.ALL) }
    var query by remember { mutableStateOf("") }
    var helpOpen by remember { mutableStateOf(false) }

    // Runs once per entry to the screen, and only when a subscription URL is known.
    LaunchedEffect(Unit) {
        if (state.subscriptionUrl.value.isNotBlank()) {
            refreshSubscriptionNodes(state.scope, state.subscriptionUrl, state.availableNodes, state.context, state.subscriptionUrl.value)
        }
    }
    // A new node list restarts this effect, and the probe map is replaced only when measureAll
    // returns.
    LaunchedEffect(nodes) { if (nodes.isNotEmpty()) probed = KeyProbe.measureAll(nodes) }
    LaunchedEffect(awgOn) {
        if (!awgOn) return@LaunchedEffect
        // A reply with success false shows the site's error text. An exception that
        // isSiteUnauthorized recognises ends the session; any other exception shows a friendly
        // network message.
        try {
            val resp = state.api.awgLocations(state.sessionToken.value)
            if (resp.success) {
                awgLocations = resp.locations.orEmpty()
            } else {
                state.say(resp.error ?: "Не удалось загрузить страны AmneziaWG")
            }
        } catch (e: Throwable) {
            if (isSiteUnauthorized(e)) state.sessionExpired()
            else state.say((e.localizedMessage ?: "Не удалось загрузить страны AmneziaWG").toFriendlyNetworkError())
        }
    }

    // The engine's own delays while connected, the TCP probe otherwise (and for keys the engine does not test).
    fun pingOf(node: MagicVpnNodeInfo): Int? = (if (connected) keyHealth[node.name] else null) ?: probed[KeyProbe.idOf(node)]

    // Saves the choice where the builder and AutoProtect read it; a running VPN reconnects with it.
    fun choose(location: String) {
        // Updates the in-memory state first, so the row's selection border moves at once.
        state.selectedLocation.value = location
        state.prefs.edit().putString("selected_location", location).apply()
        val url = state.subscriptionUrl.value
        // Only a connected VPN with a known URL restarts. Otherwise the choice is used on the next
        // connect.
        if (state.vpnState.value.status == MagicVpnStatus.CONNECTED && url.isNotBlank()) {
            startVpnWithSavedOptions(state.context, state.prefs, url)
        }
    }

    fun toggleFavourite(name: String) {
        // Toggles membership, then writes the whole new set back to prefs.
        favourites = if (name in favourites) favourites - name else favourites + name
        state.prefs.edit().putStringSet("favorite_locations", favourites).apply()
    }

    val selected = state.selectedLocation.value
    // Smart-location nodes never appear as rows; they only feed the AUTO row's ping.
    val (smart, keys) = nodes.partition { MagicVpnConfigBuilder.isSmartLocationText(it.name) }
    val inView = when (view) {
        LocationsView.ALL -> keys
        // Favourites are matched by key name, so a key whose name changes drops out of this view.
        LocationsView.FAVOURITES -> keys.filter { it.name in favourites }
        LocationsView.PREMIUM -> keys.filter { isPremium(it.name) }
    }
    val q = query.trim()
    fun matches(text: String) = q.isEmpty() || text.contains(q, ignoreCase = true)
    // A node matches on its full name, its parsed place, its key-type code or its flag's country
    // code. For example, the query "de" finds "🇩🇪 Berlin" through flagCode's "DE".
    val shown = inView.filter { node ->
        matches(node.name) || matches(locationOf(node.name)) || matches(keyCodeOf(node)) || matches(flagCode(node.name))
    }
    // The AUTO row needs the ALL view and either an empty query or one that matches its label or
    // the word AUTO.
    val autoShown = view == LocationsView.ALL && (matches(SMART_LOCATION) || matches("AUTO"))

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = ComposableSingletons.locationsWordmark)
        // In AmneziaWG mode the rows are the site's countries, and choosing one stores its title.
        // Unavailable countries are drawn grey and cannot be tapped.
        if (awgOn) {
            item(content = ComposableSingletons.amneziaWgLocationsHint)
            item(content = ComposableSingletons.amneziaWgLocationsTitle)
            items(awgLocations) { loc ->
                LocationRow(
                    LocationItem(loc.code.uppercase(), MagicBlue, loc.title, if (loc.available) "" else "недоступно"),
                    selected = loc.title == selected,
                    enabled = loc.available,
                    onClick = { choose(loc.title) },
                )
            }
        } else {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(view == LocationsView.ALL, { view = LocationsView.ALL }, label = { Text("Все") })
                    FilterChip(view == LocationsView.FAVOURITES, { view = LocationsView.FAVOURITES }, label = { Text("Избранное") })
                    FilterChip(
                        view == LocationsView.PREMIUM, { view = LocationsView.PREMIUM },
                        label = { Text("Премиум") }, leadingIcon = ComposableSingletons.premiumIcon,
                    )
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = { helpOpen = true }, content = ComposableSingletons.keyHelpIcon)
                }
            }
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text("Страна, город или код", color = TextSoft) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = TextSoft) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (autoShown) {
                item {
                    // Uses the smart nodes' pings, or every key's pings when there are no smart
                    // nodes. The lowest positive ping wins, then the first value, then "…". For
                    // example, [0, 120, 80] gives "80 мс" and [0] gives "нет ответа".
                    val pings = smart.ifEmpty { keys }.mapNotNull { pingOf(it) }
                    // AUTO counts as selected when nothing has been chosen yet or the choice is a
                    // smart-location text.
                    LocationRow(
                        LocationItem("AUTO", MagicBlue, SMART_LOCATION, pingText(pings.filter { it > 0 }.minOrNull() ?: pings.firstOrNull())),
                        selected = selected.isBlank() || MagicVpnConfigBuilder.isSmartLocationText(selected),
                        onClick = { choose(SMART_LOCATION) },
                    )
                }
            }
            when {
                // The first true branch wins. An empty favourites or premium view gets its own
                // hint, and the generic not-found hint needs a query with no AUTO row shown.
                view == LocationsView.FAVOURITES && inView.isEmpty() -> item(content = ComposableSingletons.noFavouriteLocations)
                view == LocationsView.PREMIUM && inView.isEmpty() -> item(content = ComposableSingletons.noPremiumLocations)
                shown.isEmpty() && !autoShown && q.isNotEmpty() -> item(content = ComposableSingletons.noLocationsFound)
            }
            // Groups by locationOf, which drops key-type words and "#n" suffixes. For example,
            // "Germany VLESS Reality #2" and "Germany Hysteria2" both land under "Germany".
            // groupBy keeps groups in the order of their first node.
            shown.groupBy { locationOf(it.name) }.forEach { (place, group) ->
                item { SectionTitle(place) }
                items(group) { node ->
                    val code = keyCodeOf(node)
                    // The badge colour comes from the keyMetas entry with the same code, or
                    // TextSoft when none matches.
                    LocationRow(
                        LocationItem(
                            code, keyMetas.firstOrNull { it.code == code }?.color ?: TextSoft, node.name,
                            pingText(pingOf(node)), isPremium(node.name),
                        ),
                        selected = node.name == selected,
                        favourite = node.name in favourites,
                        onStar = { toggleFavourite(node.name) },
                        onClick = { choose(node.name) },
                    )
                }
            }
        }
        // Drawn in both modes, as the last item of the list.
        item(content = ComposableSingletons.locationsAdBanner)
    }

    // The sheet repeats HELP's key guide from the same keyMetas, using the smaller KeyCode badge.
    if (helpOpen) {
        MagicSheet(onClose = { helpOpen = false }) {
            Text("Какой ключ выбрать", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            keyMetas.forEach { meta ->
                Row(Modifier.padding(top = 12.dp)) {
                    KeyCode(meta.code, meta.color)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(meta.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(meta.hint, color = TextSoft, fontSize = 12.sp, lineHeight = 16.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun KeyCode(code: String, color: Color) {
    // A smaller badge than HELP's, with 6 dp corners and a 15% alpha tint.
    Text(
        code, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.15f)).padding(horizontal = 6.dp, vertical = 3.dp),
    )
}

// One location row: its key-type code, name, premium mark, ping and (for keys) the favourites star.
@Composable
private fun LocationRow(
    item: LocationItem,
    selected: Boolean,
    enabled: Boolean = true,
    favourite: Boolean? = null,
    onStar: () -> Unit = {},
    onClick: () -> Unit,
) {
    // The border is always present and transparent when unselected; only a selected row shows it
    // in MagicBlue.
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(CardDark)
            .border(1.dp, if (selected) MagicBlue else Color.Transparent, shape)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KeyCode(item.code, item.color)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the title the free width, so the ping and star stay at the right end.
        // Disabled rows turn grey.
        Text(item.title, color = if (enabled) Color.White else TextSoft, fontSize = 14.sp, modifier = Modifier.weight(1f))
        if (item.premium) ComposableSingletons.premiumIcon()
        Text(item.ping, color = TextSoft, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp))
        // A null favourite, as on AWG rows and the AUTO row, hides the star entirely; false shows
        // an empty star.
        if (favourite != null) {
            IconButton(onClick = onStar) {
                // The content description names both the action and the row's title, so the star
                // reads clearly without the row.
                Icon(
                    if (favourite) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription = (if (favourite) "Убрать из избранного: " else "В избранное: ") + item.title,
                    tint = if (favourite) Orange else TextSoft,
                )
            }
        }
    }
}
