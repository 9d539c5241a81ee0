/*
 * Builds the app's Compose navigation. MagicNavGraph creates one NavGraphState holding the
 * preferences, API client, main-thread scope, nav controller and each screen's mutable state, and
 * passes it to every route inside a Scaffold whose bottom bar lists every screen but LOGIN. On
 * first composition it reloads the node list of the saved key and, with a saved session, the site
 * profile. toProfileUi maps that profile, saveProfileSnapshot caches it in the preferences, and
 * loadProfileSnapshot reads it back on the next launch. Connecting goes through toggleVpn: it
 * either starts MagicVpnService or stores pending options and asks for VPN consent, and the
 * launcher built in MagicNavGraph consumes the answer, while a site 401 ends in
 * handleSiteSessionExpired.
 */
package com.briravan.sub.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.ApiFactory
import com.briravan.sub.data.api.ApiService
import com.briravan.sub.data.api.SiteProfileResponse
import com.briravan.sub.data.api.SupportTicketDetail
import com.briravan.sub.data.api.SupportTicketItem
import com.briravan.sub.data.model.Subscription
import com.briravan.sub.ui.components.DeviceLimitDialog
import com.briravan.sub.ui.theme.BluePrimary
import com.briravan.sub.ui.theme.CardDark
import com.briravan.sub.ui.theme.GreenSuccess
import com.briravan.sub.ui.theme.RedDanger
import com.briravan.sub.ui.theme.TextMuted
import com.briravan.sub.vpn.MagicVpnConfigBuilder
import com.briravan.sub.vpn.MagicVpnNodeInfo
import com.briravan.sub.vpn.MagicVpnService
import com.briravan.sub.vpn.MagicVpnState
import com.briravan.sub.vpn.MagicVpnStatus
import com.briravan.sub.vpn.MagicVpnUiState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Aliases of theme colours under the names this package's screens use.
 */
internal val TextSoft = TextMuted
internal val MagicBlue = BluePrimary

/**
 * The graph's shared state: every holder the routes and their actions pass around, each under one
 * name, built once by MagicNavGraph. Saved values come from the "magic_vpn" preferences.
 */
internal class NavGraphState(
    val context: Context,
    val prefs: SharedPreferences,
    val api: ApiService,
    val scope: CoroutineScope,
    val navController: NavHostController,
    val snackbarHostState: SnackbarHostState,
    val vpnState: State<MagicVpnUiState>,
) {
    // Set by MagicNavGraph right after construction; its result starts the VPN with the pending values.
    lateinit var vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>

    /**
     * The saved site session. Blank means signed out: at first composition that picks LOGIN as the
     * start route, and each later change to blank clears the support state.
     */
    val sessionToken = mutableStateOf(prefs.getString("site_token", "").orEmpty())
    /**
     * The key the VPN connects with. refreshProfileFromSite replaces it, and its saved copy, when
     * the site reports a different key. refreshSubscriptionNodes compares against it to drop stale
     * node lists.
     */
    val subscriptionUrl = mutableStateOf(prefs.getString("subscription_url", "").orEmpty())
    /**
     * Null until a snapshot has been saved once; HOME then falls back to the saved balance text
     * alone.
     */
    val profileUi = mutableStateOf(loadProfileSnapshot(prefs))
    val availableNodes = mutableStateOf<List<MagicVpnNodeInfo>>(emptyList())
    /**
     * Together with lastSnackbarAt, the last text shown and its time in milliseconds, which
     * showSnackbarNow uses to drop quick repeats.
     */
    val lastSnackbarMessage = mutableStateOf<String?>(null)
    val lastSnackbarAt = mutableLongStateOf(0L)
    /**
     * Set by refreshProfileFromSite to whether the site reported no live subscription.
     */
    val expiredNoticeVisible = mutableStateOf(false)

    /**
     * Both are driven by LoginRoute: the error is shown under the field, and loading disables the
     * button and shows a spinner.
     */
    val authError = mutableStateOf<String?>(null)
    val authLoading = mutableStateOf(false)
    val upgradeLoading = mutableStateOf(false)
    val promoStatus = mutableStateOf("")
    val promoLoading = mutableStateOf(false)

    /**
     * The connection options. Their defaults (kill switch off, adaptive mode and bypass on, ad
     * block off, "standard", empty location) match the ones startVpnWithSavedOptions reads, so
     * both ways of starting behave alike when nothing is saved.
     */
    val selectedLocation = mutableStateOf(prefs.getString("selected_location", "").orEmpty())
    val killSwitch = mutableStateOf(prefs.getBoolean("kill_switch", false))
    val adaptiveMode = mutableStateOf(prefs.getBoolean("adaptive_mode", true))
    val russianBypass = mutableStateOf(prefs.getBoolean("russian_bypass", true))
    val adBlock = mutableStateOf(prefs.getBoolean("ad_block", false))
    /**
     * ifBlank makes a saved empty string mean the default too.
     */
    val compatibilityMode = mutableStateOf(prefs.getString("compatibility_mode", "standard").orEmpty().ifBlank { "standard" })
    val vpnDnsMode = mutableStateOf(prefs.getString("vpn_dns_mode", "cloudflare").orEmpty().ifBlank { "cloudflare" })

    // The values a connect waiting for the VPN consent will start with.
    val pendingVpnUrl = mutableStateOf<String?>(null)
    /**
     * These start as copies of the current options. toggleVpn overwrites them just before asking
     * for consent, so the launcher starts with the options as they were at the tap. The location
     * is not copied: the launcher reads selectedLocation as it is when consent returns.
     */
    val pendingKillSwitch = mutableStateOf(killSwitch.value)
    val pendingAdaptiveMode = mutableStateOf(adaptiveMode.value)
    val pendingRussianBypass = mutableStateOf(russianBypass.value)
    val pendingAdBlock = mutableStateOf(adBlock.value)
    val pendingCompatibilityMode = mutableStateOf(compatibilityMode.value)

    /**
     * Cleared by MagicNavGraph whenever the session becomes blank.
     */
    val supportTickets = mutableStateOf<List<SupportTicketItem>>(emptyList())
    val supportSelectedTicket = mutableStateOf<SupportTicketDetail?>(null)
    val supportLoading = mutableStateOf(false)
    val supportError = mutableStateOf<String?>(null)

    // HELP: the onboarding overlay (until finished or skipped once; HELP opens it again) and the update download.
    val onboardingVisible = mutableStateOf(!prefs.getBoolean("onboarding_done", false))
    /**
     * A snapshot-state map, so writing a rectangle recomposes whatever reads it.
     */
    val onboardingTargets = mutableStateMapOf<String, Rect>()
    val updateDownload = mutableStateOf(UpdateDownloadUi())
    /**
     * Stays null until a download finishes; the Result then carries the file or the failure.
     */
    val updateResult = mutableStateOf<Result<File>?>(null)
    /**
     * A plain field, not state, so setting it never causes recomposition.
     */
    var updateJob: Job? = null
    // DEVICES: set when a device dialog sends the user to the tariffs; PROFILE opens them and clears it.
    val tariffsRequested = mutableStateOf(false)
}

@Composable
fun MagicNavGraph() {
    val context = LocalContext.current
    // UI work after a network call resumes on the main thread whatever the composition's effect context.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // One controller for the composition. NavGraphState captures it at first composition, and
    // every route navigates with it.
    val navController = rememberNavController()
    // Passed on as a State object, so readers always see the service's latest value without
    // NavGraphState being rebuilt.
    val vpnState = MagicVpnState.state.collectAsState()
    // No keys: the state is built once, and the context, scope and controller it holds are those
    // of the first composition.
    val state = remember {
        NavGraphState(
            context = context,
            prefs = context.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE),
            api = ApiFactory.create("https://api.example/"),
            scope = scope,
            navController = navController,
            snackbarHostState = SnackbarHostState(),
            vpnState = vpnState,
        )
    }
    // Assigned on every composition before any route can tap connect, because toggleVpn launches
    // it. The callback first reads and clears pendingVpnUrl, so one consent answer can start the
    // VPN at most once. It starts only on RESULT_OK with a non-blank URL; a refusal
    // (RESULT_CANCELED) or a lost URL shows the message instead.
    state.vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val url = state.pendingVpnUrl.value
        state.pendingVpnUrl.value = null
        if (result.resultCode == Activity.RESULT_OK && !url.isNullOrBlank()) {
            MagicVpnService.start(
                state.context,
                url,
                state.selectedLocation.value,
                state.pendingKillSwitch.value,
                state.pendingAdaptiveMode.value,
                state.pendingRussianBypass.value,
                state.pendingAdBlock.value,
                state.pendingCompatibilityMode.value,
            )
        } else {
            // Reached on every refusal, and also when no URL was pending.
            state.say("Без разрешения на VPN подключиться нельзя")
        }
    }
    // A saved session opens on HOME and is refreshed from the site once; without one the app opens on LOGIN.
    val startRoute = remember { if (state.sessionToken.value.isBlank()) Screen.LOGIN.route else Screen.HOME.route }
    // Keyed on Unit, so it runs once per composition, not on every recomposition.
    LaunchedEffect(Unit) {
        if (state.subscriptionUrl.value.isNotBlank()) {
            // The current URL is passed as the reference. The loaded list is kept only if the key
            // has not changed meanwhile.
            refreshSubscriptionNodes(state.scope, state.subscriptionUrl, state.availableNodes, state.context, state.subscriptionUrl.value)
        }
        if (state.sessionToken.value.isNotBlank()) {
            // silent: no snackbars at launch. A 401 still goes through the session-expired flow.
            refreshProfileFromSite(
                state.scope, state.sessionToken, state.api, state.subscriptionUrl, state.profileUi, state.context,
                state.prefs, state.vpnState, state.pendingVpnUrl, state.expiredNoticeVisible, state.snackbarHostState,
                state.lastSnackbarMessage, state.lastSnackbarAt, state.navController, silent = true
            )
        }
    }
    // Both ways out of a session (sign-out, an expired session) drop the support state, so the next account loads its own.
    LaunchedEffect(state.sessionToken.value) {
        // Reruns on every token change. A non-blank token does nothing here.
        if (state.sessionToken.value.isBlank()) {
            state.supportTickets.value = emptyList()
            state.supportSelectedTicket.value = null
        }
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost sets its first destination; the bottom bar and the tour stay hidden
    // until then.
    val currentRoute = backStackEntry?.destination?.route
    Scaffold(
        snackbarHost = { SnackbarHost(state.snackbarHostState, snackbar = ComposableSingletons.snackbar) },
        bottomBar = {
            if (currentRoute != null && currentRoute != Screen.LOGIN.route) {
                NavigationBar(containerColor = CardDark) {
                    // The tab order follows the declaration order of Screen.entries.
                    Screen.entries.filter { it != Screen.LOGIN }.forEach { screen ->
                        NavigationBarItem(
                            selected = currentRoute == screen.route,
                            onClick = { navController.openTab(screen.route) },
                            icon = { Icon(screen.icon, contentDescription = screen.route, modifier = Modifier.onboardingTarget(state, screen.route)) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        NavHost(navController, startDestination = startRoute, modifier = Modifier.padding(padding)) {
            // Every destination gets the same NavGraphState, so a change made on one screen is
            // visible on the others.
            composable(Screen.LOGIN.route) { LoginRoute(state) }
            composable(Screen.HOME.route) { HomeRoute(state) }
            composable(Screen.LOCATIONS.route) { LocationsRoute(state) }
            composable(Screen.DEVICES.route) { DevicesRoute(state) }
            composable(Screen.PROFILE.route) { ProfileRoute(state) }
            composable(Screen.SUPPORT.route) { SupportRoute(state) }
            composable(Screen.SETTINGS.route) { SettingsRoute(state) }
            composable(Screen.HELP.route) { HelpRoute(state) }
        }
    }
    // The tour points at the bottom bar, so it waits for a screen that has one.
    if (state.onboardingVisible.value && currentRoute != null && currentRoute != Screen.LOGIN.route) OnboardingOverlay(state)
    // Composed outside the Scaffold on every screen, LOGIN included.
    UpdateDownloadSheet(state)
}

// Opens a tab the way the bottom bar does: one saved stack per tab, so each tab shows its own screen.
internal fun NavHostController.openTab(route: String) = navigate(route) {
    // Pops back to HOME and saves the popped tab's stack, so back from any tab lands on HOME. With
    // restoreState, returning to a tab shows the screen it was left on.
    popUpTo(Screen.HOME.route) { saveState = true }
    // A second tap on the current tab does not push another copy of it.
    launchSingleTop = true
    restoreState = true
}

/**
 * Sign-in screen. The text is normalised by MagicVpnConfigBuilder.normalizeSubscriptionUrl, and a
 * blank result stops with an error before any request. Otherwise AuthSubmitLambda is built with
 * the holders it receives and run in the graph's scope.
 */
@Composable
internal fun LoginRoute(state: NavGraphState) {
    // Held with remember only, so the typed text lasts as long as this destination's composition.
    var input by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MagicWordmark()
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            label = ComposableSingletons.loginCodeLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown only while authError is non-null; the click handler clears it before each submit.
        state.authError.value?.let { Text(it, color = RedDanger, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp)) }
        Spacer(Modifier.height(16.dp))
        // The handler clears the old error and sets authLoading before launching. The button is
        // therefore disabled from the first tap, and a double tap cannot submit twice.
        Button(
            onClick = {
                val cleanUrl = MagicVpnConfigBuilder.normalizeSubscriptionUrl(input)
                if (cleanUrl.isBlank()) {
                    // Also covers input that is only whitespace or that normalises to nothing.
                    state.authError.value = "Введите код входа, URL подписки или ключ"
                    return@Button
                }
                state.authError.value = null
                state.authLoading.value = true
                val submit = AuthSubmitLambda(
                    state.api, cleanUrl, state.prefs, state.navController, state.authError, state.subscriptionUrl,
                    state.sessionToken, state.profileUi, state.snackbarHostState, state.lastSnackbarMessage,
                    state.lastSnackbarAt, state.scope, state.availableNodes, state.context, state.authLoading,
                )
                state.scope.launch { submit() }
            },
            enabled = !state.authLoading.value,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            // The spinner replaces the label for as long as authLoading stays true.
            if (state.authLoading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Войти")
        }
    }
}

/**
 * HOME: a status card with the connect button, a balance card, and the node list, with
 * DeviceLimitPrompt composed after them.
 */
@Composable
internal fun HomeRoute(state: NavGraphState) {
    // Reading .value here makes HOME recompose on every change of VPN state.
    val vpn = state.vpnState.value
    val speed by MagicVpnState.speed.collectAsState()
    val profile = state.profileUi.value
    // Built once per NavGraphState with the holders it needs, so recompositions reuse the same
    // click action.
    val toggle = remember(state) {
        ToggleVpnAction(
            state.context, state.vpnState, state.subscriptionUrl, state.navController, state.vpnPermissionLauncher,
            state.sessionToken, state.scope, state.snackbarHostState, state.lastSnackbarMessage, state.lastSnackbarAt,
            state.pendingVpnUrl, state.killSwitch, state.pendingKillSwitch, state.adaptiveMode, state.pendingAdaptiveMode,
            state.russianBypass, state.pendingRussianBypass, state.adBlock, state.pendingAdBlock,
            state.compatibilityMode, state.pendingCompatibilityMode, state.selectedLocation,
        )
    }
    val share = remember(state) {
        ShareAppAction(state.profileUi, state.context, state.scope, state.snackbarHostState, state.lastSnackbarMessage, state.lastSnackbarAt)
    }
    // CONNECTING counts as active. The button then offers to disconnect, which matches toggleVpn
    // stopping the service in either state.
    val active = vpn.status == MagicVpnStatus.CONNECTED || vpn.status == MagicVpnStatus.CONNECTING
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MagicWordmark(Modifier.weight(1f))
                IconButton(onClick = share) { Icon(Icons.Default.Share, contentDescription = "Поделиться", tint = Color.White) }
            }
        }
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(CardDark).padding(18.dp)) {
                Text(
                    vpn.title,
                    color = when (vpn.status) {
                        MagicVpnStatus.CONNECTED -> GreenSuccess
                        MagicVpnStatus.ERROR -> RedDanger
                        else -> Color.White
                    },
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(vpn.message, color = TextSoft, fontSize = 13.sp)
                // Profile name, key count and speed appear only while CONNECTED.
                if (vpn.status == MagicVpnStatus.CONNECTED) {
                    Text("${vpn.profileName} · ключей: ${vpn.nodesCount}", color = TextSoft, fontSize = 12.sp)
                    // Each figure is divided by 1024 for the KB/s label. With whole-number counts
                    // the division truncates, so 1,536 shows as 1.
                    Text("↓ ${speed.downlink / 1024} КБ/с   ↑ ${speed.uplink / 1024} КБ/с", color = Color.White, fontSize = 13.sp)
                }
                Spacer(Modifier.height(14.dp))
                Button(onClick = toggle, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                    Text(if (active) "Отключить" else "Подключить")
                }
            }
        }
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(CardDark).padding(18.dp)) {
                // Without a loaded profile this shows the saved balance_text, which
                // clearProfileSnapshot keeps, and only then the "0 ₽" default.
                Text("Баланс: ${profile?.balance ?: state.prefs.getString("balance_text", "0 ₽")}", color = Color.White, fontSize = 16.sp)
                // Without a profile, the same no-subscription text that toProfileUi uses.
                Text(profile?.nearestExpiry ?: "Нет активной подписки", color = TextSoft, fontSize = 13.sp)
                if (state.selectedLocation.value.isNotBlank()) {
                    Text("Локация: ${state.selectedLocation.value}", color = TextSoft, fontSize = 13.sp)
                }
            }
        }
        // Count and rows both come from availableNodes, which refreshSubscriptionNodes fills; it
        // is empty until the first load succeeds.
        item { SectionTitle("Серверы: ${state.availableNodes.value.size}") }
        items(state.availableNodes.value) { node ->
            Text(node.name, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(vertical = 2.dp))
        }
    }
    // Composed after the list, so it sits above HOME when it shows anything.
    DeviceLimitPrompt(state)
}

/**
 * Shows a snackbar at once, replacing the one on screen. The same text again within 2.5 s is
 * dropped, so repeated failures do not stack up.
 */
internal fun showSnackbarNow(
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
    text: String,
) {
    // Wall-clock milliseconds, compared with the time of the last shown text.
    val now = System.currentTimeMillis()
    // A dropped repeat leaves the stored time alone, so the window counts from the last text
    // actually shown. For example, the same text at 1,000 ms and at 3,000 ms: the second is
    // dropped (2,000 < 2,500), while one at 3,600 ms is shown. A different text always passes.
    if (text == lastSnackbarMessage.value && now - lastSnackbarAt.value < 2_500L) return
    lastSnackbarMessage.value = text
    lastSnackbarAt.value = now
    // Launched on the main dispatcher in a scope of its own, so it runs whichever coroutine or
    // thread calls this.
    MainScope().launch {
        // showSnackbar waits behind the snackbar already shown, so the current one is dismissed
        // first to make the new text appear at once.
        snackbarHostState.currentSnackbarData?.dismiss()
        snackbarHostState.showSnackbar(text)
    }
}

/**
 * Its presence marks a saved snapshot. It starts with "profile_", so clearProfileSnapshot removes
 * it with the rest.
 */
private const val PROFILE_SNAPSHOT_MARK = "profile_user_id"

// The profile as last loaded, kept in the preferences so a restart shows it before the site answers.
// profile_active_subscriptions is also what the VPN service's subscription cache checks.
internal fun saveProfileSnapshot(prefs: SharedPreferences, profile: ProfileUi?) {
    // A null profile leaves the preferences untouched.
    val p = profile ?: return
    // One editor with apply: all keys are written together, in the background. The balance goes
    // under balance_text, outside the "profile_" prefix. The referral campaign fields and the
    // subscription list are not saved, so a loaded snapshot has ProfileUi's defaults for them.
    prefs.edit()
        .putLong(PROFILE_SNAPSHOT_MARK, p.userId)
        .putString("profile_username", p.username)
        .putString("balance_text", p.balance)
        .putInt("profile_active_subscriptions", p.activeSubscriptions)
        .putString("profile_nearest_expiry", p.nearestExpiry)
        .putLong("profile_subscription_db_id", p.subscriptionDbId)
        .putString("profile_subscription_key", p.subscriptionKey)
        .putInt("profile_device_limit", p.deviceLimit)
        .putInt("profile_device_used", p.deviceUsed)
        .putBoolean("profile_device_used_known", p.deviceUsedKnown)
        .putInt("profile_device_upgrade_price", p.deviceUpgradePrice)
        .putInt("profile_referrals", p.referrals)
        .putString("profile_referral_earned", p.referralEarned)
        .putString("profile_referral_link", p.referralLink)
        .putInt("profile_days_left", p.daysLeft)
        .putLong("profile_expires_at", p.expiresAt)
        .apply()
}

// Drops the saved profile (and with it the VPN's subscription cache permission) but keeps the balance.
internal fun clearProfileSnapshot(prefs: SharedPreferences, balance: String) {
    val edit = prefs.edit()
    // Every key with the "profile_" prefix is removed in one edit, the mark included, so
    // loadProfileSnapshot returns null afterwards.
    prefs.all.keys.filter { it.startsWith("profile_") }.forEach { edit.remove(it) }
    // Written in the same edit, so the balance survives the clear.
    edit.putString("balance_text", balance).apply()
}

internal fun loadProfileSnapshot(prefs: SharedPreferences): ProfileUi? {
    // Without the mark there is no snapshot, even if other profile keys are present.
    if (!prefs.contains(PROFILE_SNAPSHOT_MARK)) return null
    // A default ProfileUi supplies the fallbacks, so a missing key reads as it would in a fresh
    // ProfileUi.
    val d = ProfileUi()
    return ProfileUi(
        userId = prefs.getLong(PROFILE_SNAPSHOT_MARK, d.userId),
        username = prefs.getString("profile_username", d.username).orEmpty(),
        balance = prefs.getString("balance_text", d.balance) ?: d.balance,
        activeSubscriptions = prefs.getInt("profile_active_subscriptions", d.activeSubscriptions),
        nearestExpiry = prefs.getString("profile_nearest_expiry", d.nearestExpiry) ?: d.nearestExpiry,
        subscriptionDbId = prefs.getLong("profile_subscription_db_id", d.subscriptionDbId),
        subscriptionKey = prefs.getString("profile_subscription_key", d.subscriptionKey).orEmpty(),
        deviceLimit = prefs.getInt("profile_device_limit", d.deviceLimit),
        deviceUsed = prefs.getInt("profile_device_used", d.deviceUsed),
        deviceUsedKnown = prefs.getBoolean("profile_device_used_known", d.deviceUsedKnown),
        deviceUpgradePrice = prefs.getInt("profile_device_upgrade_price", d.deviceUpgradePrice),
        referrals = prefs.getInt("profile_referrals", d.referrals),
        referralEarned = prefs.getString("profile_referral_earned", d.referralEarned) ?: d.referralEarned,
        referralLink = prefs.getString("profile_referral_link", d.referralLink).orEmpty(),
        daysLeft = prefs.getInt("profile_days_left", d.daysLeft),
        expiresAt = prefs.getLong("profile_expires_at", d.expiresAt),
    )
}

/**
 * 86,400,000 ms, used to turn a time left into whole days.
 */
private const val DAY_MS = 24L * 60 * 60 * 1000

// The site's expiry ("yyyy-MM-dd HH:mm:ss") as epoch milliseconds; 0 when it is missing or not a date.
private fun parseExpiry(raw: String?): Long =
    raw?.let { runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(it.trim())?.time }.getOrNull() } ?: 0L

/**
 * Two decimals with a dot, then a bare ".00" is dropped: 150.0 gives "150 ₽", 150.5 gives "150.50
 * ₽", and null gives "0 ₽".
 */
private fun rubles(value: Double?): String = String.format(Locale.US, "%.2f", value ?: 0.0).removeSuffix(".00") + " ₽"

/**
 * The site's profile as the screens show it. The subscription the app connects with is the first
 * one carrying a key (as at login); the expiry shown is the nearest among the live ones.
 */
internal fun toProfileUi(resp: SiteProfileResponse, subscriptionUrl: String): ProfileUi {
    // One clock reading for every comparison below, so all subscriptions are judged against the
    // same instant.
    val now = System.currentTimeMillis()
    val subs = resp.subscriptions.orEmpty()
    // The first subscription with a non-blank key, else the first at all; null when the list is
    // empty.
    val main = subs.firstOrNull { !it.subscription_key.isNullOrBlank() } ?: subs.firstOrNull()
    // A subscription counts as live when its expiry is in the future or unknown (0). Expiry wins
    // over expiry_date when both are present.
    val live = subs.map { it to parseExpiry(it.expiry ?: it.expiry_date) }.filter { (_, at) -> at == 0L || at > now }
    // Only live entries with a real date compete. For example, with A expired yesterday, B undated
    // and C due in 10 days, live is B and C (count 2) and nearest is C.
    val nearest = live.filter { (_, at) -> at > 0L }.minByOrNull { (_, at) -> at }
    val expiresAt = nearest?.second ?: 0L
    // Days left round up: 1.5 days left gives (1.5 days + DAY_MS − 1) / DAY_MS = 2, and a past or
    // unknown expiry gives 0. Without a key on the main subscription, the passed URL is used. A
    // missing device limit reads as 1 and a missing upgrade price as 50.
    return ProfileUi(
        userId = resp.user_id ?: 0L,
        username = resp.username.orEmpty(),
        balance = rubles(resp.balance),
        activeSubscriptions = live.size,
        nearestExpiry = if (nearest != null) {
            "до " + SimpleDateFormat("dd.MM.yyyy", Locale.US).format(expiresAt)
        } else if (live.isNotEmpty()) {
            "Подписка активна"
        } else {
            "Нет активной подписки"
        },
        subscriptionDbId = main?.subscription_db_id ?: 0L,
        subscriptionKey = main?.subscription_key?.takeIf { it.isNotBlank() } ?: subscriptionUrl,
        deviceLimit = main?.device_limit ?: 1,
        deviceUsed = main?.device_used ?: 0,
        deviceUsedKnown = main?.device_used_known ?: false,
        deviceUpgradePrice = main?.device_limit_upgrade_price ?: 50,
        referrals = resp.referrals ?: 0,
        referralEarned = rubles(resp.ref_earned),
        referralLink = resp.ref_link.orEmpty(),
        referralCampaignOn = resp.referral_campaign_enabled ?: false,
        referralInviteBonus = resp.referral_invite_bonus_rub ?: 0,
        referralPercent = resp.referral_percent ?: 0,
        referralBonusTitle = resp.referral_bonus_title.orEmpty(),
        referralBonusLine = resp.referral_bonus_line.orEmpty(),
        referralTermsText = resp.referral_terms_text.orEmpty(),
        daysLeft = if (expiresAt > now) ((expiresAt - now + DAY_MS - 1) / DAY_MS).toInt() else 0,
        expiresAt = expiresAt,
        subscriptions = subs.map {
            // Each subscription's own days use the same rounding. endDate prefers expiry_date, the
            // reverse of the order used for expiry.
            val at = parseExpiry(it.expiry ?: it.expiry_date)
            Subscription(
                id = (it.subscription_db_id ?: 0L).toInt(),
                days = "${if (at > now) (at - now + DAY_MS - 1) / DAY_MS else 0} дн.",
                endDate = it.expiry_date ?: it.expiry.orEmpty(),
                keyUrl = it.subscription_key.orEmpty(),
                connectUrl = it.connect_url.orEmpty(),
            )
        },
    )
}

/**
 * Reloads the profile from the site. A new subscription key replaces the saved one (a running VPN
 * reconnects with it); a 401 goes to the session-expired flow. silent hides the snackbars.
 */
internal fun refreshProfileFromSite(
    scope: CoroutineScope,
    sessionToken: MutableState<String>,
    api: ApiService,
    subscriptionUrl: MutableState<String>,
    profileUi: MutableState<ProfileUi?>,
    context: Context,
    prefs: SharedPreferences,
    vpnState: State<MagicVpnUiState>,
    pendingVpnUrl: MutableState<String?>,
    expiredNoticeVisible: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
    navController: NavHostController,
    silent: Boolean = false,
) {
    // Read before launching, so the request uses the session as it was at call time.
    val token = sessionToken.value
    // Signed out: nothing is requested and nothing is shown, even when silent is false.
    if (token.isBlank()) return
    scope.launch {
        try {
            // Failures of the request, HTTP errors included, land in the catch below.
            val resp = api.siteProfile(token)
            // A reply that reports failure shows the site's error text when there is one; the
            // profile is left unchanged.
            if (!resp.success) {
                if (!silent) showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, resp.error ?: "Не удалось обновить профиль")
                return@launch
            }
            // Mapped with the URL as it was before any replacement below. That URL only matters
            // when the main subscription has no key.
            val ui = toProfileUi(resp, subscriptionUrl.value)
            // The first non-blank key in the list. When any exists, it is the same key toProfileUi
            // picks for the main subscription.
            val key = resp.subscriptions.orEmpty().firstNotNullOfOrNull { s -> s.subscription_key?.takeIf { it.isNotBlank() } }
            // Only a different key triggers the change; the same key again does nothing.
            if (key != null && key != subscriptionUrl.value) {
                subscriptionUrl.value = key
                prefs.edit().putString("subscription_url", key).apply()
                // A connect still waiting for consent is redirected to the new key, so the
                // launcher starts with it.
                if (pendingVpnUrl.value != null) pendingVpnUrl.value = key
                // Only CONNECTED restarts; it uses the options saved in the preferences, not the
                // in-memory ones. A connection still CONNECTING keeps the old key.
                if (vpnState.value.status == MagicVpnStatus.CONNECTED) startVpnWithSavedOptions(context, prefs, key)
            }
            profileUi.value = ui
            saveProfileSnapshot(prefs, ui)
            // True exactly when no subscription is live.
            expiredNoticeVisible.value = ui.activeSubscriptions <= 0
            if (!silent) showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, "Профиль обновлён")
        } catch (e: Throwable) {
            // A 401 ends the session whatever silent says, and that flow shows its own message.
            if (isSiteUnauthorized(e)) {
                handleSiteSessionExpired(prefs, navController, sessionToken, scope, snackbarHostState, lastSnackbarMessage, lastSnackbarAt)
                return@launch
            }
            // Any other failure is logged and, unless silent, shown in friendlier words.
            MagicLog.e("nav", "профиль не обновлён: ${e.message}")
            if (!silent) {
                showSnackbarNow(
                    snackbarHostState, lastSnackbarMessage, lastSnackbarAt,
                    (e.localizedMessage ?: "Не удалось обновить профиль").toFriendlyNetworkError()
                )
            }
        }
    }
}

// Starts (or restarts) the VPN with the options saved in the preferences, the ones AutoProtect uses too.
internal fun startVpnWithSavedOptions(context: Context, prefs: SharedPreferences, url: String) {
    // Reads the preferences at call time, with the same defaults NavGraphState uses.
    MagicVpnService.start(
        context,
        url,
        prefs.getString("selected_location", "").orEmpty(),
        prefs.getBoolean("kill_switch", false),
        prefs.getBoolean("adaptive_mode", true),
        prefs.getBoolean("russian_bypass", true),
        prefs.getBoolean("ad_block", false),
        prefs.getString("compatibility_mode", "standard").orEmpty().ifBlank { "standard" },
    )
}

/**
 * Loads the node list of subReference into nodesState. A list that arrives after the key was
 * replaced is dropped.
 */
internal fun refreshSubscriptionNodes(
    scope: CoroutineScope,
    subscriptionUrl: MutableState<String>,
    nodesState: MutableState<List<MagicVpnNodeInfo>>,
    context: Context,
    subReference: String,
) {
    scope.launch {
        // A failure is logged and leaves the current list unchanged. An empty list from a
        // successful load still replaces it.
        val nodes = runCatching { MagicVpnConfigBuilder.listNodesFromSubscriptionUrl(subReference) }
            .onFailure { MagicLog.e("nav", "список серверов не загружен: ${it.message}") }
            .getOrNull() ?: return@launch
        // Stale results are dropped: a load for key A that finishes after the key became B is
        // ignored.
        if (subscriptionUrl.value == subReference) nodesState.value = nodes
    }
}

// The site answers an unknown or expired session with HTTP 401.
internal fun isSiteUnauthorized(e: Throwable): Boolean = e is HttpException && e.code() == 401

// The routes' ways to show a message and to end an expired session.
internal fun NavGraphState.say(text: String) = showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, text)

/**
 * Shorthand that passes the state's own holders to handleSiteSessionExpired.
 */
internal fun NavGraphState.sessionExpired() =
    handleSiteSessionExpired(prefs, navController, sessionToken, scope, snackbarHostState, lastSnackbarMessage, lastSnackbarAt)

/**
 * Forgets the site session and returns to LOGIN with a message. The subscription URL stays, so a
 * running VPN is not touched.
 */
internal fun handleSiteSessionExpired(
    prefs: SharedPreferences,
    navController: NavHostController,
    sessionToken: MutableState<String>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
) {
    // Only the session token is removed. The subscription URL and the profile snapshot stay saved.
    prefs.edit().remove("site_token").apply()
    // Blanking the token also makes MagicNavGraph clear the support state.
    sessionToken.value = ""
    // Navigation runs on the main dispatcher, whatever thread called this.
    scope.launch(Dispatchers.Main) {
        navController.navigate(Screen.LOGIN.route) {
            // Clears the whole back stack, graph included, so back from LOGIN cannot return to a
            // signed-in screen.
            popUpTo(navController.graph.id) { inclusive = true }
            launchSingleTop = true
        }
    }
    // Goes through the repeat filter: several 401s within 2.5 s show one message.
    showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, "Сессия истекла — войдите снова")
}

// The error text of a JSON error body ("error", "message" or "detail"), else fallback.
internal fun apiErrorMessage(raw: String, fallback: String): String {
    // A body that is not a JSON object gives the fallback.
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return fallback
    // Keys are tried in this order. Blank values and the text "null" are skipped, so
    // {"error":null,"detail":"x"} gives "x".
    return listOf("error", "message", "detail")
        .firstNotNullOfOrNull { key -> json.optString(key).takeIf { it.isNotBlank() && it != "null" } }
        ?: fallback
}

// Network exception texts in words a user understands; any other text is kept.
internal fun String.toFriendlyNetworkError(): String = when {
    // Checks run top to bottom and the first match wins. For example, "SSL handshake timed out"
    // gets the timeout text, because that check comes before the SSL one.
    contains("Unable to resolve host", ignoreCase = true) || contains("No address associated", ignoreCase = true) ->
        "Нет интернета или сервер недоступен"
    contains("timeout", ignoreCase = true) || contains("timed out", ignoreCase = true) ->
        "Сервер не ответил вовремя, попробуйте ещё раз"
    contains("Failed to connect", ignoreCase = true) || contains("Connection refused", ignoreCase = true) ||
        contains("Connection reset", ignoreCase = true) ->
        "Не удалось связаться с сервером, проверьте интернет"
    contains("SSL", ignoreCase = true) || contains("certificate", ignoreCase = true) ->
        "Ошибка защищённого соединения с сервером"
    else -> this
}

/**
 * Connects or disconnects. Without a subscription it says so and opens the profile (LOGIN when
 * signed out). Without the VPN consent it keeps the values as pending and asks for it; the
 * launcher's result starts the VPN with them.
 */
internal fun toggleVpn(
    context: Context,
    vpnState: State<MagicVpnUiState>,
    subscriptionUrl: MutableState<String>,
    navController: NavHostController,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    sessionToken: MutableState<String>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
    pendingVpnUrl: MutableState<String?>,
    killSwitch: MutableState<Boolean>,
    pendingKillSwitch: MutableState<Boolean>,
    adaptiveMode: MutableState<Boolean>,
    pendingAdaptiveMode: MutableState<Boolean>,
    russianBypass: MutableState<Boolean>,
    pendingRussianBypass: MutableState<Boolean>,
    adBlock: MutableState<Boolean>,
    pendingAdBlock: MutableState<Boolean>,
    compatibilityMode: MutableState<String>,
    pendingCompatibilityMode: MutableState<String>,
    selectedLocation: MutableState<String>,
) {
    // Read once, so the whole decision uses a single status.
    val status = vpnState.value.status
    // Stops the service for connected or connecting; any other status goes on to connect.
    if (status == MagicVpnStatus.CONNECTED || status == MagicVpnStatus.CONNECTING) {
        MagicVpnService.stop(context)
        return
    }
    // Trimmed, so a URL that is only whitespace counts as missing.
    val url = subscriptionUrl.value.trim()
    if (url.isBlank()) {
        showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, "Нет активной подписки. Продлите доступ в профиле.")
        scope.launch(Dispatchers.Main) {
            // No popUpTo here, so back returns to the screen the user tapped from.
            navController.navigate(if (sessionToken.value.isBlank()) Screen.LOGIN.route else Screen.PROFILE.route) {
                launchSingleTop = true
            }
        }
        return
    }
    // VpnService.prepare returns an intent while consent is still needed and null once it is
    // granted.
    val consent = VpnService.prepare(context)
    if (consent != null) {
        // Copied before the launch, because the launcher's callback starts the service with the
        // pending values, not the live ones.
        pendingVpnUrl.value = url
        pendingKillSwitch.value = killSwitch.value
        pendingAdaptiveMode.value = adaptiveMode.value
        pendingRussianBypass.value = russianBypass.value
        pendingAdBlock.value = adBlock.value
        pendingCompatibilityMode.value = compatibilityMode.value
        vpnPermissionLauncher.launch(consent)
        return
    }
    // Consent already held: starts at once with the current in-memory options.
    MagicVpnService.start(
        context,
        url,
        selectedLocation.value,
        killSwitch.value,
        adaptiveMode.value,
        russianBypass.value,
        adBlock.value,
        compatibilityMode.value,
    )
}

// Opens the system share sheet with the app's invitation (with the referral link when there is one).
internal fun shareApp(
    profileUi: MutableState<ProfileUi?>,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
) {
    // Empty when there is no profile or no link; the text then has no link line.
    val link = profileUi.value?.referralLink.orEmpty()
    val text = if (link.isNotBlank()) {
        "MagicVPN — быстрый и защищённый VPN. Подключайся по моей ссылке: $link"
    } else {
        "MagicVPN — быстрый и защищённый VPN."
    }
    // A plain-text send intent, shown below through the system chooser.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    scope.launch(Dispatchers.Main) {
        runCatching {
            // NEW_TASK lets the chooser start from a context that is not an Activity. Any failure
            // to start it shows a message instead of throwing.
            context.startActivity(Intent.createChooser(send, "Поделиться").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, "Не удалось открыть меню «Поделиться»")
        }
    }
}

@Composable
internal fun MagicWordmark(modifier: Modifier = Modifier) {
    Row(modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Shield, contentDescription = null, tint = MagicBlue, modifier = Modifier.size(26.dp))
        Spacer(Modifier.width(8.dp))
        Text("MAGIC VPN", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
}

@Composable
internal fun EmptyHint(title: String, text: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(text, color = TextSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

// One support ticket in the list; compact drops the date line.
@Composable
fun SupportTicketRow(item: SupportTicketItem, compact: Boolean, onClick: () -> Unit) {
    // The outer padding spaces the cards. Clickable sits inside the clip, so the touch ripple
    // follows the rounded shape, and the 14 dp padding comes after it.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(16.dp)).background(CardDark)
            .clickable(onClick = onClick).padding(14.dp)
    ) {
        // The status hint is preferred over the raw status.
        Text("#${item.id} · ${item.status_hint ?: item.status.orEmpty()}", color = MagicBlue, fontSize = 12.sp)
        // Summary, else preview, else a generic label.
        Text(item.problem_summary ?: item.message_preview ?: "Обращение", color = Color.White, fontSize = 14.sp)
        // updated_at is preferred over created_at, and no line is shown when both are null.
        if (!compact) {
            (item.updated_at ?: item.created_at)?.let { Text(it, color = TextSoft, fontSize = 11.sp) }
        }
    }
}
