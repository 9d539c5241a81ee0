/*
 * Drives the support screen, which shows either a list of support tickets with a
 * connection-diagnostics panel or the chat of one selected ticket. Ticket data lives in
 * NavGraphState (tickets, selected ticket, loading flag, error): loadSupportTickets fills the
 * list, and supportRequest wraps every other site call so that its error text or a 401 is handled
 * in one place. Sending a reply, closing a ticket or sending a report each reopen the ticket and
 * force-reload the list. The diagnostics path probes a few sites with and without the VPN at the
 * same time, turns the results into a report and advice, and may suggest a compatibility mode that
 * DiagnosticReportCard can save. measureSpeed times TCP connects and one download against the
 * subscription's host.
 */
package com.briravan.sub.navigation

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.briravan.sub.BuildConfig
import com.briravan.sub.MagicLog
import com.briravan.sub.data.DeviceId
import com.briravan.sub.data.api.ApiFactory
import com.briravan.sub.data.api.ApiService
import com.briravan.sub.data.api.AppDiagnosticRequest
import com.briravan.sub.data.api.SupportReplyRequest
import com.briravan.sub.data.api.SupportTicketDetail
import com.briravan.sub.data.api.SupportTicketItem
import com.briravan.sub.push.NoticeWorker
import com.briravan.sub.ui.screens.DiagnosticsScreen
import com.briravan.sub.ui.theme.CardDark
import com.briravan.sub.ui.theme.GreenSuccess
import com.briravan.sub.ui.theme.Orange
import com.briravan.sub.ui.theme.RedDanger
import com.briravan.sub.vpn.DeviceLimitException
import com.briravan.sub.vpn.MagicVpnConfigBuilder
import com.briravan.sub.vpn.MagicVpnStatus
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun SupportRoute(state: NavGraphState) {
    // Keyed on state, so a single action object is built per NavGraphState and then called by the
    // LaunchedEffect below.
    val loadTickets = remember(state) {
        LoadSupportTicketsAction(
            state.sessionToken, state.scope, state.supportError, state.supportTickets, state.supportSelectedTicket,
            state.supportLoading, state.api, state.prefs, state.context, state.navController, state.snackbarHostState,
            state.lastSnackbarMessage, state.lastSnackbarAt,
        )
    }
    // Runs once when the route enters composition; later reloads come from pull-to-refresh or from
    // the actions that change a ticket.
    LaunchedEffect(Unit) { loadTickets() }
    var reply by remember { mutableStateOf("") }
    // Holds the last diagnostics result, which is the report and its advice. It is null until a
    // check has finished.
    var report by remember { mutableStateOf<Pair<DiagnosticReport, List<DiagnosticAdviceItem>>?>(null) }
    var checking by remember { mutableStateOf(false) }
    var speedResult by remember { mutableStateOf<String?>(null) }
    var reportStatus by remember { mutableStateOf("") }
    val tickets = state.supportTickets.value
    val selected = state.supportSelectedTicket.value
    // Built from the ticket list of this composition and invoked per index further down, with the
    // item scope and current composer, to draw each row. Tapping a row opens that ticket by id.
    val rowContent: (LazyItemScope, Int, Composer, Int) -> Unit =
        SupportTicketListItemContent(tickets, false) { id -> openSupportTicket(state, id) }
    // The indicator spins while supportLoading is true, and a pull always forces a reload, even
    // when a list is already loaded.
    val pullState = rememberPullRefreshState(state.supportLoading.value, { refreshSupportTickets(state) })
    Box(Modifier.fillMaxSize().pullRefresh(pullState)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = ComposableSingletons.supportWordmark)
            state.supportError.value?.let { error -> item { Text(error, color = RedDanger, fontSize = 13.sp) } }
            // While a ticket is selected, the chat replaces the diagnostics panel and the ticket
            // list entirely.
            if (selected != null) {
                item {
                    // Going back only clears the selection; the list already in memory is shown
                    // again without a reload.
                    TextButton(onClick = { state.supportSelectedTicket.value = null }) { Text("← К обращениям") }
                    SectionTitle("Обращение #${selected.id} · ${selected.status.orEmpty()}")
                }
                items(supportChatEntries(selected)) { entry -> SupportChatBubble(entry) }
                // Closed tickets show only their history, with no reply field or close button.
                if (selected.status != "closed") {
                    item {
                        OutlinedTextField(
                            value = reply,
                            onValueChange = { reply = it },
                            placeholder = ComposableSingletons.supportReplyPlaceholder,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                            // The reply field is cleared only through onSent, which runs after the
                            // site accepts the reply, so a failed send keeps the typed text.
                            Button(onClick = { sendSupportReply(state, selected.id, reply) { reply = "" } }) { Text("Отправить") }
                            OutlinedButton(onClick = { closeSupportTicket(state, selected.id) }) { Text("Закрыть обращение") }
                        }
                    }
                }
            } else {
                item {
                    DiagnosticsScreen(
                        status = if (checking) "Проверяем связь…" else report?.first?.summary ?: "Проверка VPN, подписки и сайтов",
                        onCheck = {
                            if (!checking) {
                                checking = true
                                state.scope.launch {
                                    report = runConnectionDiagnostics(state)
                                    checking = false
                                }
                            }
                        },
                        onRunSpeedTest = {
                            speedResult = null
                            state.scope.launch { speedResult = measureSpeed(state.subscriptionUrl.value) }
                        },
                        speedTestResult = speedResult,
                    )
                }
                report?.let { (r, advice) ->
                    item { DiagnosticReportCard(state, r, advice) }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            sendDiagnosticReport(state, report?.first) { reportStatus = it }
                        }) { Text("Отправить отчёт") }
                        OutlinedButton(onClick = {
                            reportStatus = if (MagicLog.clear().isSuccess) "Журнал очищен" else "Не удалось очистить журнал"
                        }) { Text("Очистить журнал") }
                    }
                    if (reportStatus.isNotBlank()) Text(reportStatus, color = TextSoft, fontSize = 13.sp)
                }
                item { SectionTitle("Обращения") }
                // Skipped while loading, so "no tickets" does not flash before the first response
                // arrives.
                if (tickets.isEmpty() && !state.supportLoading.value) {
                    item { EmptyHint("Обращений нет", "Отправьте отчёт, и он появится здесь") }
                }
                // Rows are keyed by ticket id, so a reload that reorders the list keeps each row's
                // state with its ticket.
                @Suppress("UNCHECKED_CAST")
                items(
                    count = tickets.size,
                    key = SupportItemKeyLambda({ (it as SupportTicketItem).id }, tickets) as (Int) -> Any,
                    contentType = SupportItemContentTypeLambda(SupportItemNullContentType, tickets),
                ) { index -> rowContent(this, index, currentComposer, 0) }
            }
        }
        PullRefreshIndicator(state.supportLoading.value, pullState, Modifier.align(Alignment.TopCenter))
    }
}

@Composable
private fun SupportChatBubble(entry: SupportChatEntry) {
    // Staff messages keep a 32 dp gap on the right and the user's messages a 32 dp gap on the
    // left, which sets the two sides of the chat apart.
    Column(
        Modifier.fillMaxWidth().padding(start = if (entry.isStaff) 0.dp else 32.dp, end = if (entry.isStaff) 32.dp else 0.dp)
            .clip(RoundedCornerShape(14.dp)).background(if (entry.isStaff) CardDark else MagicBlue.copy(alpha = 0.25f))
            .padding(12.dp)
    ) {
        Text(entry.author, color = if (entry.isStaff) GreenSuccess else MagicBlue, fontSize = 12.sp)
        Text(entry.text, color = Color.White, fontSize = 14.sp)
        // The time line is left out when the entry carries no timestamp.
        if (entry.at.isNotBlank()) Text(entry.at, color = TextSoft, fontSize = 11.sp)
    }
}

@Composable
private fun DiagnosticReportCard(state: NavGraphState, report: DiagnosticReport, advice: List<DiagnosticAdviceItem>) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardDark).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(report.summary, color = Color.White, fontSize = 16.sp)
        report.lines.forEach { line ->
            Text(
                "${diagnosticMark(line.ok)} ${line.title}: ${line.message}",
                color = when (line.ok) { true -> GreenSuccess; false -> RedDanger; null -> TextSoft },
                fontSize = 13.sp,
            )
        }
        Text(report.recommendation, color = Color.White, fontSize = 13.sp)
        advice.forEach { item ->
            Text(item.title, color = if (item.important) Orange else Color.White, fontSize = 13.sp)
            Text(item.text, color = TextSoft, fontSize = 12.sp)
        }
        val mode = report.suggestedMode
        // The button appears only when the report suggests a mode that differs from the current
        // one.
        if (mode != null && mode != state.compatibilityMode.value) {
            // This only stores the mode in state and preferences; the new mode takes effect on the
            // next connect.
            Button(onClick = {
                state.compatibilityMode.value = mode
                state.prefs.edit().putString("compatibility_mode", mode).apply()
                state.say("Режим совместимости сохранён: $mode")
            }) { Text("Применить режим совместимости ($mode)") }
        }
    }
}

private fun diagnosticMark(ok: Boolean?): String = when (ok) { true -> "✓"; false -> "✗"; null -> "?" }

/**
 * Loads the signed-in user's tickets into supportTickets. Without forceRefresh a load already
 * running or a list already loaded is kept; pull-to-refresh forces a reload. A selected ticket
 * that is no longer listed is dropped; a 401 goes to the session-expired flow.
 */
internal fun loadSupportTickets(
    scope: CoroutineScope,
    sessionToken: MutableState<String>,
    supportError: MutableState<String?>,
    supportTickets: MutableState<List<SupportTicketItem>>,
    supportSelectedTicket: MutableState<SupportTicketDetail?>,
    supportLoading: MutableState<Boolean>,
    api: ApiService,
    prefs: SharedPreferences,
    context: Context,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
    forceRefresh: Boolean,
) {
    val token = sessionToken.value
    // Without a session there is nothing to load, and the loading flag stays untouched.
    if (token.isBlank()) return
    // For example, a non-forced call while a list of five tickets is shown returns here and keeps
    // those five. Pull-to-refresh passes forceRefresh = true and goes on.
    if (!forceRefresh && (supportLoading.value || supportTickets.value.isNotEmpty())) return
    // Set before the coroutine starts, so a second non-forced call arriving before this load ends
    // is turned away above.
    supportLoading.value = true
    scope.launch {
        try {
            val resp = api.supportRequests(token)
            if (resp.success) {
                val items = resp.items.orEmpty()
                supportTickets.value = items
                supportError.value = null
                // If the open ticket is gone from the fresh list, the view falls back to the list
                // instead of showing a ticket the site no longer returns.
                supportSelectedTicket.value?.let { sel -> if (items.none { it.id == sel.id }) supportSelectedTicket.value = null }
            } else {
                // On an unsuccessful answer the previous list is kept, and only the error text
                // changes.
                supportError.value = resp.error ?: "Не удалось загрузить обращения"
            }
        } catch (e: Throwable) {
            if (isSiteUnauthorized(e)) {
                // A 401 from the site means the session is no longer valid, so it goes to the
                // session-expired flow rather than showing an error line.
                handleSiteSessionExpired(prefs, navController, sessionToken, scope, snackbarHostState, lastSnackbarMessage, lastSnackbarAt)
            } else {
                MagicLog.e("support", "обращения не загружены: ${e.message}")
                supportError.value = (e.localizedMessage ?: "Не удалось загрузить обращения").toFriendlyNetworkError()
            }
        } finally {
            // Runs on success, failure and the expired-session path alike, so the pull indicator
            // always stops.
            supportLoading.value = false
        }
    }
}

// Runs one support request: errors go to supportError, a 401 to the session-expired flow.
private fun supportRequest(state: NavGraphState, fallback: String, block: suspend (token: String) -> String?) {
    // With no session token the block is never run, and nothing is shown.
    val token = state.sessionToken.value
    if (token.isBlank()) return
    state.scope.launch {
        try {
            // The block returns an error text or null. Assigning its result clears an earlier
            // error on success and shows the new one on failure.
            state.supportError.value = block(token)
        } catch (e: Throwable) {
            if (isSiteUnauthorized(e)) {
                state.sessionExpired()
            } else {
                MagicLog.e("support", "$fallback: ${e.message}")
                state.supportError.value = (e.localizedMessage ?: fallback).toFriendlyNetworkError()
            }
        }
    }
}

/**
 * On success the returned detail becomes the selected ticket, which switches the screen to the
 * chat view.
 */
private fun openSupportTicket(state: NavGraphState, id: Int) = supportRequest(state, "Не удалось открыть обращение") { token ->
    val resp = state.api.supportRequest(token, id)
    val detail = resp.request
    if (resp.success && detail != null) {
        state.supportSelectedTicket.value = detail
        null
    } else {
        resp.error ?: "Не удалось открыть обращение"
    }
}

// An empty reply is refused before any request; a sent one reloads the chat and the list.
private fun sendSupportReply(state: NavGraphState, id: Int, text: String, onSent: () -> Unit) {
    // Blank text is refused locally and never reaches the site.
    if (text.isBlank()) {
        state.supportError.value = "Напишите текст ответа"
        return
    }
    supportRequest(state, "Не удалось отправить ответ") { token ->
        val resp = state.api.supportReply(token, id, SupportReplyRequest(text.trim()))
        if (resp.success) {
            onSent()
            // The chat is reopened to show the new message, and the list is reloaded for the
            // changed status. Each runs as its own request, so an error from either lands in
            // supportError on its own.
            openSupportTicket(state, id)
            refreshSupportTickets(state)
            null
        } else {
            resp.error ?: "Не удалось отправить ответ"
        }
    }
}

private fun closeSupportTicket(state: NavGraphState, id: Int) = supportRequest(state, "Не удалось закрыть обращение") { token ->
    val resp = state.api.supportClose(token, id)
    if (resp.success) {
        // Reopening the closed ticket loads its new status, which hides the reply field for it.
        openSupportTicket(state, id)
        refreshSupportTickets(state)
        null
    } else {
        resp.error ?: "Не удалось закрыть обращение"
    }
}

private fun refreshSupportTickets(state: NavGraphState) = loadSupportTickets(
    state.scope, state.sessionToken, state.supportError, state.supportTickets, state.supportSelectedTicket,
    state.supportLoading, state.api, state.prefs, state.context, state.navController, state.snackbarHostState,
    state.lastSnackbarMessage, state.lastSnackbarAt, forceRefresh = true,
)

/**
 * The ticket's messages as chat entries. message_pretty holds them as "author: text" blocks split
 * by blank lines; a block without an author continues the previous message. The user's own
 * messages are the ones signed "Вы"; every other author is staff.
 */
internal fun supportChatEntries(detail: SupportTicketDetail): List<SupportChatEntry> {
    val pretty = detail.message_pretty.orEmpty()
    // Without message_pretty, the chat falls back to the raw message text as one message from the
    // user, dated by created_at. If that text is blank too, the list is empty.
    if (pretty.isBlank()) return listOfNotNull(detail.message_text?.takeIf { it.isNotBlank() }?.let { SupportChatEntry("Вы", it, detail.created_at.orEmpty()) })
    val entries = mutableListOf<SupportChatEntry>()
    // Splitting on blank lines gives the blocks. For example, "Поддержка: Hi\n\nsee below\n\nВы:
    // ok" yields a staff entry "Hi\n\nsee below" and a user entry "ok".
    for (block in pretty.split("\n\n").filter { it.isNotBlank() }) {
        // The author is the text before the first ": " at the start of a block. It must be 1 to 60
        // characters long and contain no colon or line break; otherwise the block has no author.
        val author = Regex("^([^:\\n]{1,60}): ").find(block)?.groupValues?.get(1)
        // A block without an author is appended to the previous entry, with the blank line between
        // them restored.
        if (author == null && entries.isNotEmpty()) {
            entries[entries.lastIndex] = entries.last().let { it.copy(text = it.text + "\n\n" + block) }
        } else {
            // An authorless first block has nothing to continue, so it is taken as the user's own
            // message.
            val name = author ?: "Вы"
            // Any name that starts with "Вы" counts as the user; every other name marks a staff
            // message.
            entries += SupportChatEntry(name, block.removePrefix("$name: "), isStaff = !name.startsWith("Вы"))
        }
    }
    return entries
}

// Sends the report text with the tail of the app's log; the site answers with the request's number.
private fun sendDiagnosticReport(state: NavGraphState, report: DiagnosticReport?, onStatus: (String) -> Unit) {
    val token = state.sessionToken.value
    if (token.isBlank()) {
        onStatus("Войдите, чтобы отправить отчёт")
        return
    }
    val vpn = state.vpnState.value
    val text = buildString {
        appendLine("MAGIC VPN ${BuildConfig.VERSION_NAME}, Android ${Build.VERSION.RELEASE} (${Build.MODEL})")
        appendLine("VPN: ${vpn.title} — ${vpn.message}; режим совместимости: ${state.compatibilityMode.value}")
        report?.let { r ->
            appendLine(r.summary)
            r.lines.forEach { appendLine("${diagnosticMark(it.ok)} ${it.title}: ${it.message}") }
            appendLine(r.recommendation)
        }
        appendLine("Журнал:")
        // Only the log tail limited by 12_000 is attached, and each run of blank lines is
        // collapsed into one newline to keep the report compact.
        append(MagicLog.readTail(12_000).trim().replace(Regex("\n{2,}"), "\n"))
    }
    onStatus("Отправляем отчёт…")
    supportRequest(state, "Не удалось отправить отчёт") { token ->
        val resp = state.api.sendDiagnostic(token, AppDiagnosticRequest(text, "android", BuildConfig.VERSION_NAME))
        if (resp.success) {
            // request_id is the number of the ticket the site opened for this report, and the list
            // reload makes that ticket appear.
            onStatus("Отчёт отправлен, номер обращения: ${resp.request_id}")
            refreshSupportTickets(state)
            null
        } else {
            onStatus("Отчёт не отправлен")
            resp.error ?: "Не удалось отправить отчёт"
        }
    }
}

/**
 * The sites the check opens: the provider's site API (an HTTP error from it still proves it is
 * reachable) and outside sites that are often blocked. The app's own traffic stays outside the
 * tunnel, so a failure of those "through VPN" may be a false negative.
 */
internal fun diagnosticWebsiteTargets(): List<DiagnosticWebsiteTarget> {
    // The provider site's target is built from the API base URL, so the check follows whatever
    // address ApiFactory resolves.
    val siteUrl = ApiFactory.baseUrl(NoticeWorker.API_BASE_URL)
    val siteHost = siteUrl.toHttpUrl().host
    return listOf(
        DiagnosticWebsiteTarget("Сайт MAGIC VPN", siteHost, listOf(siteUrl), setOf(siteHost), acceptSiteHttpErrorAsReachable = true),
        DiagnosticWebsiteTarget(
            "YouTube", "www.youtube.com", listOf("https://www.youtube.com/generate_204", "https://m.youtube.com/"),
            setOf("youtube.com"), appVpnBypassCanFalseNegative = true,
        ),
        DiagnosticWebsiteTarget(
            "Telegram", "telegram.org", listOf("https://telegram.org/"), setOf("telegram.org"), appVpnBypassCanFalseNegative = true,
        ),
    )
}

/**
 * Shared by every probe and the speed test. callTimeout caps a whole request, redirects included,
 * at 12 seconds per URL.
 */
private val probeClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()
}

// True when one of the target's URLs answers from one of its allowed hosts (after redirects) with a
// success, or with any HTTP status when the target accepts errors as reachable.
private suspend fun siteProbe(client: OkHttpClient, target: DiagnosticWebsiteTarget): Boolean = withContext(Dispatchers.IO) {
    target.urls.any { url ->
        runCatching {
            client.newCall(Request.Builder().url(url).header("User-Agent", "MAGIC-Android/1.0 diagnostics").build()).execute().use { resp ->
                val host = resp.request.url.host
                // A host is allowed when it is the listed domain or a subdomain of it:
                // "m.youtube.com" matches "youtube.com", but "notyoutube.com" does not. An empty
                // set allows any host.
                val allowed = target.allowedHosts.isEmpty() || target.allowedHosts.any { host == it || host.endsWith(".$it") }
                allowed && (resp.isSuccessful || target.acceptSiteHttpErrorAsReachable)
            }
        }.getOrDefault(false)
    }
}

/**
 * Opens the target outside the VPN: while a VPN network is up the request is bound to the
 * underlying internet network (none: false); otherwise the current network is already without VPN.
 */
@Suppress("DEPRECATION")
internal suspend fun siteProbeWithoutVpn(context: Context, target: DiagnosticWebsiteTarget): Boolean {
    // Without a ConnectivityManager, the probe falls back to the default network.
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return siteProbe(probeClient, target)
    val caps = cm.allNetworks.associateWith { cm.getNetworkCapabilities(it) }
    // If no network has the VPN transport, the default network already bypasses the VPN, so the
    // plain probe gives the right answer.
    if (caps.values.none { it?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }) return siteProbe(probeClient, target)
    val network = caps.entries.firstOrNull { (_, c) ->
        c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }?.key ?: return false
    // Both the sockets and the DNS lookups are bound to the chosen network; binding only the
    // sockets would still resolve names through the VPN.
    val client = probeClient.newBuilder()
        .socketFactory(network.socketFactory)
        .dns(object : Dns {
            override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
        })
        .build()
    return siteProbe(client, target)
}

// Opens the target over the current default network: through the VPN when it is up, else as is.
internal suspend fun siteProbeThroughVpnOrCurrent(context: Context, target: DiagnosticWebsiteTarget): Boolean =
    siteProbe(probeClient, target)

/**
 * Checks the VPN state, the subscription fetch and each target with and without the VPN. When the
 * subscription works but the tunnel fails (an engine error, or a site that opens without the VPN
 * and not through it), the report suggests a compatibility mode other than the current one.
 */
internal suspend fun runConnectionDiagnostics(state: NavGraphState): Pair<DiagnosticReport, List<DiagnosticAdviceItem>> {
    val vpn = state.vpnState.value
    val vpnOn = vpn.status == MagicVpnStatus.CONNECTED
    val lines = mutableListOf<DiagnosticLine>()
    val advice = mutableListOf<DiagnosticAdviceItem>()
    lines += DiagnosticLine(
        "VPN", "${vpn.title}: ${vpn.message}",
        when (vpn.status) { MagicVpnStatus.CONNECTED -> true; MagicVpnStatus.ERROR -> false; else -> null },
    )
    val url = state.subscriptionUrl.value
    val subscriptionOk = if (url.isBlank()) {
        lines += DiagnosticLine("Подписка", "Нет подписки", false)
        advice += DiagnosticAdviceItem("Нет подписки", "Войдите или оформите подписку в профиле", important = true)
        false
    } else {
        try {
            // With the device headers, as a connect fetches it, so a device limit shows here too.
            val nodes = MagicVpnConfigBuilder.listNodesFromSubscriptionUrl(url, DeviceId.headers(state.context))
            lines += DiagnosticLine("Подписка", "Загружена, ключей: ${nodes.size}", nodes.isNotEmpty())
            if (nodes.isEmpty()) advice += DiagnosticAdviceItem("Подписка пуста", "Продлите подписку в профиле", important = true)
            nodes.isNotEmpty()
        } catch (e: DeviceLimitException) {
            lines += DiagnosticLine("Подписка", "Достигнут лимит устройств", false)
            advice += DiagnosticAdviceItem("Лимит устройств", "Сбросьте привязки или добавьте устройство", important = true)
            false
        } catch (e: Exception) {
            lines += DiagnosticLine("Подписка", (e.message ?: "не загружена").toFriendlyNetworkError(), false)
            false
        }
    }
    // All targets are probed at the same time, and each gives a triple of (target, opens without
    // VPN, opens through VPN). awaitAll waits for every target.
    val results = coroutineScope {
        diagnosticWebsiteTargets().map { target ->
            async { Triple(target, probeWithoutVpn(state.context, target), probeThroughVpn(state.context, target)) }
        }.awaitAll()
    }
    // An engine error counts as a tunnel failure only when the subscription loaded, since without
    // keys a tunnel error says nothing about the network.
    var tunnelFails = vpn.status == MagicVpnStatus.ERROR && subscriptionOk
    for ((target, without, through) in results) {
        val ok = when {
            through -> true
            // With the VPN on, a failure of a target marked as possibly bypassing the tunnel is
            // shown as unknown rather than failed.
            vpnOn && target.appVpnBypassCanFalseNegative -> null
            else -> false
        }
        val message = if (vpnOn) {
            "без VPN: ${if (without) "открывается" else "не открывается"}, через VPN: ${if (through) "открывается" else "не открывается"}"
        } else {
            if (through) "открывается" else "не открывается"
        }
        lines += DiagnosticLine(target.label, "${target.host} — $message", ok)
        // For example, the provider site opening without the VPN but not through it marks the
        // tunnel as failing. A YouTube failure never does this, because that target is marked as a
        // possible false negative.
        if (vpnOn && without && !through && !target.appVpnBypassCanFalseNegative) tunnelFails = true
    }
    // The suggestion is gvisor_1280, or mixed_1280 when gvisor_1280 is already active, so the user
    // is never offered the mode they are already using.
    val suggestedMode = if (tunnelFails) listOf("gvisor_1280", "mixed_1280").first { it != state.compatibilityMode.value } else null
    // Counts every failed line, including the VPN and subscription lines, not only the sites.
    val failed = lines.count { it.ok == false }
    // "No internet" is added only when no target opened by either path.
    if (results.none { it.second || it.third }) {
        advice += DiagnosticAdviceItem("Нет интернета", "Проверьте Wi‑Fi или мобильную сеть", important = true)
    }
    if (suggestedMode != null) {
        advice += DiagnosticAdviceItem("Режим совместимости", "Он меняет сетевой стек и MTU туннеля; помогает, когда сеть режет VPN")
    }
    val report = DiagnosticReport(
        summary = if (failed == 0) "Проблем не найдено" else "Найдено проблем: $failed",
        recommendation = when {
            suggestedMode != null -> "Включите режим совместимости $suggestedMode и переподключитесь"
            !subscriptionOk -> "Проверьте подписку в профиле"
            failed > 0 -> "Отправьте отчёт в поддержку, если сайты не открываются"
            else -> "Связь в порядке"
        },
        lines = lines,
        suggestedMode = suggestedMode,
    )
    return report to advice
}

/**
 * Ping is the best of three TCP connects and speed one timed download, both against the
 * subscription's server (the site when the subscription is not a URL).
 */
internal suspend fun measureSpeed(subscriptionUrl: String): String = withContext(Dispatchers.IO) {
    // A subscription value that is not a URL falls back to the site's base URL. HttpUrl fills in
    // the default port, so an https URL without a port uses 443.
    val url = subscriptionUrl.trim().toHttpUrlOrNull() ?: ApiFactory.baseUrl(NoticeWorker.API_BASE_URL).toHttpUrl()
    runCatching {
        // The fastest of three TCP connects, in milliseconds, is used; for example 42, 38 and 55
        // give 38.
        val ping = (1..3).minOf {
            val start = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(url.host, url.port), 5_000) }
            (System.nanoTime() - start) / 1_000_000
        }
        val start = System.nanoTime()
        // The timing covers the connect, headers and whole body, and a missing body counts as zero
        // bytes.
        val bytes = probeClient.newCall(Request.Builder().url(url).build()).execute().use { it.body?.bytes()?.size ?: 0 }
        val seconds = (System.nanoTime() - start) / 1e9
        // Bytes become megabits per second: 2,000,000 bytes in 1.6 s is 16,000,000 bits / 1.6 /
        // 1e6 = 10.0 Mbit/s.
        String.format(Locale.US, "Пинг: %d мс · Скорость: %.1f Мбит/с", ping, bytes * 8 / seconds / 1e6)
    }.getOrElse { "Не удалось измерить: ${(it.message ?: it.toString()).toFriendlyNetworkError()}" }
}
