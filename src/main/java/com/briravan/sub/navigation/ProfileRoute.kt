/*
 * Builds the account screen: three tabs (profile, subscriptions, wallet) plus several sheets, each
 * driven by nullable local state that opens its sheet when non-null. Actions pass through that
 * state in order. tariffsFor opens the tariff list, choosing a tariff fills pendingPayment, and
 * confirming hands it to payPendingAction. payPendingAction either buys from the balance or
 * creates a site payment and opens its page. Every site call uses state.api with the current
 * session token, and an unauthorized failure goes to the session-expired handling instead of an
 * error message. The helpers below copy text, open links, switch the active key, sign out, play
 * rewarded video and apply promo codes.
 */
package com.briravan.sub.navigation

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.briravan.sub.data.api.ApiService
import com.briravan.sub.data.api.AppBanner
import com.briravan.sub.data.api.RewardAdResponse
import com.briravan.sub.data.api.SiteBuySubscriptionRequest
import com.briravan.sub.data.api.SiteExtendSubscriptionRequest
import com.briravan.sub.data.api.SiteFlashOffer
import com.briravan.sub.data.api.SitePaymentRequest
import com.briravan.sub.data.api.SiteReferralRequest
import com.briravan.sub.data.api.SiteReferralResponse
import com.briravan.sub.data.api.SiteTariff
import com.briravan.sub.ui.RewardedAdButton
import com.briravan.sub.ui.components.MagicSheet
import com.briravan.sub.ui.components.PromoSplash
import com.briravan.sub.ui.components.ReferralSheet
import com.briravan.sub.ui.components.ReferralUi
import com.briravan.sub.ui.components.RemoteBanner
import com.briravan.sub.ui.components.SheetButton
import com.briravan.sub.ui.components.SheetButtonTone
import com.briravan.sub.ui.components.SheetHero
import com.briravan.sub.ui.components.SheetRow
import com.briravan.sub.ui.components.SheetStack
import com.briravan.sub.ui.components.SheetText
import com.briravan.sub.ui.components.SheetTitle
import com.briravan.sub.ui.components.SheetTone
import com.briravan.sub.ui.screens.SubscriptionsScreen
import com.briravan.sub.ui.screens.WalletScreen
import com.briravan.sub.ui.theme.CardDark
import com.briravan.sub.vpn.MagicVpnService
import com.briravan.sub.vpn.MagicVpnStatus
import com.briravan.sub.vpn.MagicVpnUiState
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd
import com.my.target.common.models.IAdLoadingError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// myTarget slot of the rewarded video.
private const val REWARDED_AD_SLOT_ID = 2026195

/**
 * The account: profile card, tariffs and payments, wallet, subscriptions, promo code, referral,
 * rewarded ad, the site's offers and banners. Tabs: profile, subscriptions, wallet.
 */
@Composable
internal fun ProfileRoute(state: NavGraphState) {
    // Null until a profile has loaded. Every read below falls back to a default ProfileUi text or
    // to zero.
    val profile = state.profileUi.value
    val context = LocalContext.current
    // Only the tab and the splash-closed flag survive recreation. Loaded tariffs and banners are
    // fetched again, and any open sheet closes.
    var tab by rememberSaveable { mutableStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    var tariffs by remember { mutableStateOf<List<SiteTariff>>(emptyList()) }
    var flashOffer by remember { mutableStateOf<SiteFlashOffer?>(null) }
    // null: the tariffs sheet is closed; 0: a new subscription; else the subscription to extend.
    var tariffsFor by remember { mutableStateOf<Long?>(null) }
    // Non-null opens the payment confirmation sheet. It is cleared when pay finishes or on Cancel.
    var pendingPayment by remember { mutableStateOf<PendingPaymentAction?>(null) }
    // True while a payment runs. It disables the sheet's buttons and blocks closing the sheet
    // until the request ends.
    var paying by remember { mutableStateOf(false) }
    var amountText by remember { mutableStateOf("") }
    var promoCode by remember { mutableStateOf("") }
    var referralOpen by remember { mutableStateOf(false) }
    var referral by remember { mutableStateOf<ReferralUi?>(null) }
    var referralLoading by remember { mutableStateOf(false) }
    var referralFailed by remember { mutableStateOf("") }
    var referralChecking by remember { mutableStateOf(false) }
    // These two are kept as MutableState objects, not delegates, because watchRewardedAd sets them
    // from ad callbacks outside composition.
    val rewardLoading = remember { mutableStateOf(false) }
    val rewardResult = remember { mutableStateOf<RewardAdResponse?>(null) }
    var banners by remember { mutableStateOf<List<AppBanner>>(emptyList()) }
    var splashClosed by rememberSaveable { mutableStateOf(false) }

    // Built once for this state and run on every ON_RESUME below, for example when the user comes
    // back from a payment page in the browser.
    val refreshCheck = remember(state) {
        ProfileRefreshCheck(
            state.sessionToken, state.profileUi, state.scope, state.api, state.subscriptionUrl, state.context, state.prefs,
            state.vpnState, state.pendingVpnUrl, state.expiredNoticeVisible, state.snackbarHostState,
            state.lastSnackbarMessage, state.lastSnackbarAt, state.navController,
        )
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the resume observer is registered again if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refreshCheck() }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnDisposeEffect(lifecycleOwner, observer)
    }
    val applyPromo = remember(state) {
        ApplyPromoCodeAction(
            state.scope, state.promoStatus, state.snackbarHostState, state.lastSnackbarMessage, state.lastSnackbarAt,
            state.navController, state.sessionToken, state.promoLoading, state.api, state.subscriptionUrl, state.profileUi,
            state.context, state.prefs, state.vpnState, state.pendingVpnUrl, state.expiredNoticeVisible,
        )
    }
    val share = remember(state) {
        ShareAppMenuAction(state.profileUi, state.context, state.scope, state.snackbarHostState, state.lastSnackbarMessage, state.lastSnackbarAt)
    }
    val toggle = remember(state) {
        ToggleVpnAction(
            state.context, state.vpnState, state.subscriptionUrl, state.navController, state.vpnPermissionLauncher,
            state.sessionToken, state.scope, state.snackbarHostState, state.lastSnackbarMessage, state.lastSnackbarAt,
            state.pendingVpnUrl, state.killSwitch, state.pendingKillSwitch, state.adaptiveMode, state.pendingAdaptiveMode,
            state.russianBypass, state.pendingRussianBypass, state.adBlock, state.pendingAdBlock,
            state.compatibilityMode, state.pendingCompatibilityMode, state.selectedLocation,
        )
    }

    // A device dialog's way to the tariffs (DevicesRoute.openTariffs) opens them here.
    LaunchedEffect(state.tariffsRequested.value) {
        // The request flag is reset right after the sheet opens. The same request cannot reopen
        // tariffs on recomposition, and only a new true value triggers again.
        if (state.tariffsRequested.value) {
            tariffsFor = 0L
            state.tariffsRequested.value = false
        }
    }

    // Tariffs (with the flash offer) and banners, once per session.
    LaunchedEffect(state.sessionToken.value) {
        // Keyed on the token, so a new login reloads tariffs and banners. A blank token (signed
        // out) makes no request at all.
        val token = state.sessionToken.value
        if (token.isBlank()) return@LaunchedEffect
        // A failed tariffs request shows no message unless it is unauthorized. A failure or an
        // unsuccessful answer leaves the previous list and offer in place.
        runCatching { state.api.siteTariffs(token) }
            .onFailure { if (isSiteUnauthorized(it)) state.sessionExpired() }
            .getOrNull()?.takeIf { it.success }?.let { resp ->
                val list = resp.tariffs.orEmpty()
                // The display-order sort is chosen as soon as any single tariff has display_order,
                // even if the others lack it.
                tariffs = if (list.any { it.display_order != null }) {
                    list.sortedWith(ThenByMonthsComparator(DisplayOrderComparator()))
                } else {
                    list.sortedWith(SiteTariffMonthsComparator())
                }
                // The flash offer is taken only from a successful tariffs answer, so a failed
                // request keeps the old offer.
                flashOffer = resp.flash_offer
            }
        // Banner failures are ignored. The custom banner, if present, goes after the regular ones.
        // Disabled banners drop out, and a banner whose id is in banners_seen stays only if
        // show_always is set. Example: enabled banners a (seen) and b plus custom c, none
        // show_always, give [b, c].
        runCatching { state.api.appBanners() }.getOrNull()?.let { resp ->
            val seen = state.prefs.getStringSet("banners_seen", emptySet()).orEmpty()
            banners = (resp.banners.orEmpty() + listOfNotNull(resp.custom)).filter { it.enabled && (it.show_always || it.id !in seen) }
        }
    }

    // The flag wraps coroutineScope, so refreshing turns false only after every coroutine launched
    // in that scope by refreshProfile has finished.
    val refresh: () -> Unit = {
        state.scope.launch {
            refreshing = true
            coroutineScope { state.refreshProfile(this, silent = false) }
            refreshing = false
        }
    }
    // null loads the current referral and a nick saves it. Each uses its own progress flag, and
    // the finally block clears both. A failed load fills referralFailed for the sheet, while a
    // refused save only shows a message.
    val loadReferral: (String?) -> Unit = { nick ->
        state.scope.launch {
            if (nick == null) referralLoading = true else referralChecking = true
            referralFailed = ""
            try {
                val token = state.sessionToken.value
                val resp = if (nick == null) state.api.getReferral(token) else state.api.saveReferral(token, SiteReferralRequest(nick))
                if (resp.success) {
                    referral = resp.toReferralUi()
                } else if (nick == null) {
                    referralFailed = resp.error ?: "Не удалось загрузить ссылку"
                } else {
                    state.say(resp.error ?: "Не удалось сохранить имя")
                }
            } catch (e: Throwable) {
                // Unauthorized ends the session. Any other exception, from a load or a save, is
                // written into referralFailed.
                if (isSiteUnauthorized(e)) state.sessionExpired()
                else referralFailed = (e.localizedMessage ?: "Не удалось загрузить ссылку").toFriendlyNetworkError()
            } finally {
                referralLoading = false
                referralChecking = false
            }
        }
    }
    // The referral data is reloaded every time the sheet opens, so its counters are current.
    val openReferral = { referralOpen = true; loadReferral(null) }
    // pendingPayment is cleared only after payPendingAction returns, so the sheet stays open,
    // disabled, for the whole request.
    val pay: (PendingPaymentAction) -> Unit = { action ->
        state.scope.launch {
            paying = true
            // payPendingAction catches failures itself, so paying and pendingPayment are reset
            // after an error as well.
            payPendingAction(state, action)
            paying = false
            pendingPayment = null
        }
    }
    // The balance is parsed from the text before the first space. For example, "150.50 ₽" gives
    // 150.5, and a missing profile or non-numeric text gives 0.0.
    val balance = profile?.balance?.substringBefore(" ")?.toDoubleOrNull() ?: 0.0

    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab, containerColor = CardDark, contentColor = Color.White) {
            listOf("Профиль", "Подписки", "Кошелёк").forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }
        // Index 1 is subscriptions, 2 is the wallet, and any other value shows the profile list.
        when (tab) {
            1 -> SubscriptionsScreen(
                subscriptions = profile?.subscriptions.orEmpty(),
                onCopy = { sub -> copyText(state, sub.keyUrl, "Ключ скопирован") },
                onConnect = { sub -> connectWithKey(state, sub.keyUrl, toggle) },
                onRenew = { sub -> tariffsFor = sub.id.toLong() },
                onRepair = {
                    state.scope.launch {
                        // The profile refresh runs to completion first. The node reload then reads
                        // subscriptionUrl.value, which that refresh may have just changed.
                        coroutineScope { state.refreshProfile(this, silent = true) }
                        refreshSubscriptionNodes(state.scope, state.subscriptionUrl, state.availableNodes, state.context, state.subscriptionUrl.value)
                        state.say("Ключ перечитан с сайта")
                    }
                },
                refreshing = refreshing,
                onRefresh = refresh,
                modifier = Modifier.fillMaxSize(),
            )
            // Typing keeps digits only, so amountText is empty or a whole number. A preset fills
            // the field and opens payment in one step. The Top up button refuses an empty field,
            // "0", or a number too large for Int, because toIntOrNull turns that into 0.
            2 -> WalletScreen(
                balance = balance,
                selectedAmountText = amountText,
                onAmountTextChange = { amountText = it.filter(Char::isDigit) },
                onTopupPreset = { amount ->
                    amountText = amount.toString()
                    pendingPayment = PendingPaymentAction(PaymentActionKind.TOP_UP, "Пополнение баланса", amount = amount)
                },
                onTopupOther = { amountText = "" },
                onTopup = {
                    val amount = amountText.toIntOrNull() ?: 0
                    if (amount <= 0) state.say("Введите сумму пополнения")
                    else pendingPayment = PendingPaymentAction(PaymentActionKind.TOP_UP, "Пополнение баланса", amount = amount)
                },
                refreshing = refreshing,
                onRefresh = refresh,
                modifier = Modifier.fillMaxSize(),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item(content = ComposableSingletons.profileWordmark)
                item {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(CardDark).padding(18.dp)) {
                        // A blank username falls back to the generic label, the same as a missing
                        // profile.
                        Text(profile?.username?.ifBlank { null } ?: "Аккаунт", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("ID: ${profile?.userId ?: 0}", color = TextSoft, fontSize = 13.sp)
                        // ProfileUi() is built here only for its default balance and expiry texts
                        // when no profile is loaded.
                        Text("Баланс: ${profile?.balance ?: ProfileUi().balance}", color = Color.White, fontSize = 16.sp)
                        Text("Активных подписок: ${profile?.activeSubscriptions ?: 0}", color = TextSoft, fontSize = 13.sp)
                        Text(profile?.nearestExpiry ?: ProfileUi().nearestExpiry, color = TextSoft, fontSize = 13.sp)
                        TextButton(onClick = { logout(state) }) { Text("Выйти", color = MagicBlue) }
                    }
                }
                item {
                    // 0L means a new subscription, not a subscription id.
                    Button(onClick = { tariffsFor = 0L }, modifier = Modifier.fillMaxWidth()) {
                        ComposableSingletons.premiumIcon()
                        Spacer(Modifier.width(8.dp))
                        Text("Тарифы и продление")
                    }
                }
                item {
                    // Stays disabled while an ad is loading or a reward is being claimed, so one
                    // tap starts at most one ad.
                    RewardedAdButton(enabled = !rewardLoading.value) {
                        watchRewardedAd(state, context, rewardLoading, rewardResult)
                    }
                }
                item {
                    SectionTitle("Промокод")
                    OutlinedTextField(
                        value = promoCode,
                        onValueChange = { promoCode = it },
                        label = { Text("Промокод") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Disabled while a promo request runs. applyPromo trims the code and refuses
                    // an empty one before any request.
                    Button(onClick = { applyPromo(promoCode) }, enabled = !state.promoLoading.value, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Text("Применить промокод")
                    }
                    if (state.promoStatus.value.isNotBlank()) Text(state.promoStatus.value, color = TextSoft, fontSize = 13.sp)
                }
                item { ProfileMenuRow("🎁", "Пригласить друзей", openReferral) }
                item {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardDark).clickable(onClick = share).padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Share, contentDescription = null, tint = MagicBlue)
                        Spacer(Modifier.width(10.dp))
                        Text("Поделиться приложением", color = Color.White, fontSize = 14.sp)
                    }
                }
                item(content = ComposableSingletons.profileAdBanner)
            }
        }
    }

    // renewId above 0 extends that subscription. 0 offers a new one, and for a user who already
    // owns a subscription the payment sheet later asks whether to extend or buy.
    tariffsFor?.let { renewId ->
        MagicSheet(onClose = { tariffsFor = null }) { compact ->
            SheetTitle(if (renewId > 0) "Продление подписки #$renewId" else "Тарифы", icon = ComposableSingletons.premiumIcon)
            SheetText("Баланс: ${profile?.balance ?: ProfileUi().balance}", small = compact)
            SheetStack(compact = compact) {
                if (tariffs.isEmpty()) SheetText("Тарифы загружаются…", small = compact)
                tariffs.forEach { t ->
                    val price = t.offer_price ?: t.price
                    // offer_price, when set, replaces the price in the title and in the amount
                    // charged. The subtitle joins only the parts that are present and positive.
                    // Example: discount 10 and offer_price 900 from price 1000 give "скидка 10% ·
                    // вместо 1000 ₽".
                    SheetRow(
                        icon = "⭐",
                        title = "${t.months} мес. — $price ₽",
                        subtitle = listOfNotNull(
                            t.discount?.takeIf { it > 0 }?.let { "скидка $it%" },
                            t.offer_price?.let { "вместо ${t.price} ₽" },
                            t.offer_saving?.takeIf { it > 0 }?.let { "выгода $it ₽" },
                            t.offer_bonus_days?.takeIf { it > 0 }?.let { "+$it дн." },
                        ).joinToString(" · "),
                        onClick = {
                            val ownId = profile?.subscriptionDbId ?: 0L
                            pendingPayment = if (renewId > 0) {
                                // An extension carries mode extend and the id chosen in the
                                // subscriptions tab.
                                PendingPaymentAction(PaymentActionKind.SUBSCRIPTION, "Продление на ${t.months} мес.", price, t, "extend", renewId)
                            } else {
                                // A new purchase carries the user's own subscription id, and when
                                // it is above 0 the payment sheet asks before paying.
                                PendingPaymentAction(PaymentActionKind.SUBSCRIPTION, "Подписка на ${t.months} мес.", price, t, subscriptionDbId = ownId, needsModeChoice = ownId > 0)
                            }
                            tariffsFor = null
                        },
                    )
                }
            }
        }
    }

    pendingPayment?.let { action ->
        MagicSheet(onClose = { if (!paying) pendingPayment = null }) { compact ->
            SheetTitle(action.title, tone = SheetTone.Green)
            SheetHero("К оплате", "${action.amount ?: 0} ₽", caption = "Баланс: ${profile?.balance ?: ProfileUi().balance}")
            SheetStack(compact = compact) {
                // Each choice clears needsModeChoice. "Новая подписка" also zeroes
                // subscriptionDbId, so payPendingAction sends no subscription id.
                if (action.needsModeChoice) {
                    SheetText("У вас уже есть подписка: продлить её или оформить ещё одну?", small = compact)
                    SheetButton("Продлить текущую", { pay(action.copy(mode = "extend", needsModeChoice = false)) }, enabled = !paying, small = compact)
                    SheetButton("Новая подписка", { pay(action.copy(mode = "purchase", subscriptionDbId = 0L, needsModeChoice = false)) }, tone = SheetButtonTone.Ghost, enabled = !paying, small = compact)
                } else {
                    // Without a mode choice, Pay and Cancel are shown, and both stay disabled
                    // while paying.
                    SheetButton(if (paying) "Подождите…" else "Оплатить", { pay(action) }, enabled = !paying, small = compact)
                    SheetButton("Отмена", { pendingPayment = null }, tone = SheetButtonTone.Ghost, enabled = !paying, small = compact)
                }
            }
        }
    }

    if (referralOpen) {
        ReferralSheet(
            ui = referral,
            loading = referralLoading,
            failed = referralFailed,
            checking = referralChecking,
            onReload = { loadReferral(null) },
            onSaveNick = { nick -> loadReferral(nick) },
            onCopy = { link -> copyText(state, link, "Ссылка скопирована") },
            onShare = { link ->
                val withLink = mutableStateOf<ProfileUi?>((state.profileUi.value ?: ProfileUi()).copy(referralLink = link))
                shareApp(withLink, state.context, state.scope, state.snackbarHostState, state.lastSnackbarMessage, state.lastSnackbarAt)
            },
            onClose = { referralOpen = false },
        )
    }

    // Shows the claim answer after a watched ad. Success lists the added minutes and new expiry,
    // and failure shows the site's error.
    rewardResult.value?.let { r ->
        MagicSheet(onClose = { rewardResult.value = null }) { compact ->
            SheetTitle(if (r.success) "+${r.minutes_added ?: 0} мин подписки" else "Награда не начислена", icon = ComposableSingletons.rewardIcon)
            SheetText(
                if (r.success) {
                    "Подписка продлена до ${r.new_expiry.orEmpty()}. Сегодня осталось просмотров: ${r.claims_remaining ?: 0}"
                } else {
                    r.error ?: "Не удалось начислить награду"
                },
                small = compact,
            )
            SheetStack(compact = compact) { SheetButton("Понятно", { rewardResult.value = null }, small = compact) }
        }
    }

    // One notice at a time: the expired subscription, then the site's offers, then its banners.
    val offer = flashOffer?.takeIf { it.active == true && (it.remaining_seconds ?: 0L) > 0L }
    // The splash appears for a live flash offer (active with seconds left) or an active referral
    // campaign, until the user closes it. That closed flag lives in rememberSaveable only, not in
    // prefs.
    val showSplash = !splashClosed && (offer != null || profile?.referralCampaignOn == true)
    // Banners are shown one at a time from the head of the list.
    val banner = banners.firstOrNull()
    // Closing a banner saves its id as seen and drops it from the list, so the next banner
    // appears. A new set is written instead of modifying the one prefs returned.
    val closeBanner: () -> Unit = {
        banner?.let { b ->
            val seen = state.prefs.getStringSet("banners_seen", emptySet()).orEmpty()
            state.prefs.edit().putStringSet("banners_seen", seen + b.id).apply()
        }
        banners = banners.drop(1)
    }
    when {
        // when takes the first true branch, so the expired notice hides the splash and banners,
        // and the splash hides banners.
        state.expiredNoticeVisible.value -> MagicSheet(onClose = { state.expiredNoticeVisible.value = false }) { compact ->
            SheetTitle("Подписка закончилась", tone = SheetTone.Red)
            SheetText("Активной подписки нет, VPN не подключится. Выберите тариф, чтобы продлить доступ.", small = compact)
            SheetStack(compact = compact) {
                SheetButton("Выбрать тариф", { state.expiredNoticeVisible.value = false; tariffsFor = 0L }, small = compact)
                SheetButton("Закрыть", { state.expiredNoticeVisible.value = false }, tone = SheetButtonTone.Ghost, small = compact)
            }
        }
        showSplash -> PromoSplash(
            title = offer?.title,
            note = offer?.description,
            flashSeconds = offer?.remaining_seconds ?: 0L,
            refBonus = profile?.takeIf { it.referralCampaignOn }?.referralInviteBonus,
            percent = profile?.referralPercent ?: 0,
            refTitle = profile?.referralBonusTitle.orEmpty(),
            refBonusLine = profile?.referralBonusLine.orEmpty(),
            refTerms = profile?.referralTermsText.orEmpty(),
            onOpenTariffs = { splashClosed = true; tariffsFor = 0L },
            onOpenReferral = { splashClosed = true; openReferral() },
            onClose = { splashClosed = true },
        )
        // A banner also waits while any sheet of this screen is open. Any action first closes it
        // (marking it seen). An unknown action opens the url only if it is not blank.
        banner != null && tariffsFor == null && pendingPayment == null && !referralOpen && rewardResult.value == null -> RemoteBanner(
            banner = banner,
            onAction = { action, url ->
                closeBanner()
                when (action) {
                    "tariffs" -> tariffsFor = 0L
                    "referral" -> openReferral()
                    "update" -> startUpdateDownload(state, banner.badge.orEmpty(), url)
                    "close" -> Unit
                    else -> if (url.isNotBlank()) openUrl(state, url)
                }
            },
            onClose = closeBanner,
        )
    }
}

/**
 * A tappable card row with an emoji icon and a title, used for the referral entry.
 */
@Composable
private fun ProfileMenuRow(icon: String, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardDark).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Text(title, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * Passes this state's fields to refreshProfileFromSite. The scope given decides where the refresh
 * runs, which is what callers using coroutineScope wait for.
 */
private fun NavGraphState.refreshProfile(scope: CoroutineScope, silent: Boolean) = refreshProfileFromSite(
    scope, sessionToken, api, subscriptionUrl, profileUi, context, prefs, vpnState, pendingVpnUrl, expiredNoticeVisible,
    snackbarHostState, lastSnackbarMessage, lastSnackbarAt, navController, silent = silent,
)

/**
 * Missing fields become empty text or zero. Earnings are cut to a whole number, so 149.9 becomes
 * 149.
 */
private fun SiteReferralResponse.toReferralUi() = ReferralUi(
    link = link.orEmpty(),
    nick = nick.orEmpty(),
    nickLink = nick_link.orEmpty(),
    nickError = nick_error.orEmpty(),
    clicks = clicks ?: 0,
    invited = invited ?: 0,
    paid = paid ?: 0,
    earnings = (earnings ?: 0.0).toInt(),
    percent = percent ?: 0,
    inviteBonusRub = invite_bonus_rub ?: 0,
    minPaymentRub = min_payment_rub ?: 0,
    bonusLine = bonus_line.orEmpty(),
    termsText = terms_text.orEmpty(),
)

private fun copyText(state: NavGraphState, text: String, done: String) {
    // When getSystemService returns null nothing is copied, but the confirmation still shows.
    state.context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("MagicVPN", text))
    state.say(done)
}

// Opens a page (a payment, a banner's link) in the browser.
private fun openUrl(state: NavGraphState, url: String) {
    runCatching {
        // NEW_TASK lets startActivity work even when the stored context is not an activity. Any
        // failure, such as no app for the URL, becomes a message.
        state.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { state.say("Не удалось открыть ссылку") }
}

// Makes key the subscription the app connects with, and connects (a running VPN reconnects with it).
private fun connectWithKey(state: NavGraphState, key: String, toggle: () -> Unit) {
    // A blank key stops here with a message, and nothing is saved or changed.
    if (key.isBlank()) return state.say("У этой подписки нет ключа")
    state.subscriptionUrl.value = key
    // Saving to prefs keeps this key in use after a restart too.
    state.prefs.edit().putString("subscription_url", key).apply()
    refreshSubscriptionNodes(state.scope, state.subscriptionUrl, state.availableNodes, state.context, key)
    val status = state.vpnState.value.status
    // If the VPN is connected or connecting, the service restarts with the new key and all current
    // settings. Otherwise the usual toggle action starts a connection.
    if (status == MagicVpnStatus.CONNECTED || status == MagicVpnStatus.CONNECTING) {
        MagicVpnService.start(
            state.context, key, state.selectedLocation.value, state.killSwitch.value, state.adaptiveMode.value,
            state.russianBypass.value, state.adBlock.value, state.compatibilityMode.value,
        )
    } else {
        toggle()
    }
    // The user is taken to the home tab to see the connection.
    state.navController.openTab(Screen.HOME.route)
}

// Signs out: the session, the key and the saved profile are dropped, the VPN stops, LOGIN opens.
private fun logout(state: NavGraphState) {
    val status = state.vpnState.value.status
    // The VPN is stopped only when it is connected or connecting.
    if (status == MagicVpnStatus.CONNECTED || status == MagicVpnStatus.CONNECTING) MagicVpnService.stop(state.context)
    // Token and key are removed from prefs and the saved profile snapshot is cleared, so the next
    // start comes up signed out.
    state.prefs.edit().remove("site_token").remove("subscription_url").apply()
    clearProfileSnapshot(state.prefs, ProfileUi().balance)
    state.sessionToken.value = ""
    state.subscriptionUrl.value = ""
    state.profileUi.value = null
    state.availableNodes.value = emptyList()
    state.expiredNoticeVisible.value = false
    // popUpTo the graph root, inclusive, empties the whole back stack, so Back cannot return to
    // signed-in screens.
    state.navController.navigate(Screen.LOGIN.route) {
        popUpTo(state.navController.graph.id) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * Runs a payment: a subscription the balance covers is bought or extended from it; otherwise (and
 * for a top-up) the site makes a payment (for a subscription only the shortfall) and its page opens.
 */
private suspend fun payPendingAction(state: NavGraphState, action: PendingPaymentAction) {
    // The token is read once, so every request of this payment uses the same session.
    val token = state.sessionToken.value
    val tariff = action.tariff
    try {
        if (action.kind == PaymentActionKind.SUBSCRIPTION && tariff != null) {
            // The balance is parsed as on screen, and a subscription is paid from it only when it
            // covers the price (offer price first). Example: balance 500 against price 450 buys
            // directly, while balance 300 goes straight to a shortfall payment.
            val balance = state.profileUi.value?.balance?.substringBefore(" ")?.toDoubleOrNull() ?: 0.0
            if (balance >= (tariff.offer_price ?: tariff.price)) {
                // Mode extend extends the stored subscription. Any other mode, including none,
                // buys a new one. Both answers become (ok, message, needPayment).
                val (ok, text, needPayment) = if (action.mode == "extend") {
                    state.api.extendSubscription(token, SiteExtendSubscriptionRequest(action.subscriptionDbId, tariff.id))
                        .let { Triple(it.success, it.message ?: it.error, it.need_payment == true) }
                } else {
                    state.api.buySubscription(token, SiteBuySubscriptionRequest(tariff.id))
                        .let { Triple(it.success, it.error, it.need_payment == true) }
                }
                // Stops on success, and also on a refusal not caused by missing money. Only
                // need_payment falls through to creating a site payment.
                if (ok || !needPayment) {
                    state.say(text ?: if (ok) "Подписка оформлена" else "Не удалось оформить подписку")
                    if (ok) state.refreshProfile(state.scope, silent = true)
                    return
                }
            }
        }
        // A top-up pays the entered amount. A subscription asks the site to charge only the
        // shortfall, with the same tariff and mode.
        val request = if (action.kind == PaymentActionKind.TOP_UP) {
            SitePaymentRequest(amount = action.amount, type = "topup")
        } else {
            SitePaymentRequest(
                type = "subscription",
                tariff_id = tariff?.id,
                mode = action.mode,
                subscription_db_id = action.subscriptionDbId.takeIf { it > 0L },
                pay_shortfall_only = true,
            )
        }
        val resp = state.api.createPayment(token, request)
        val url = resp.payment_url
        // A blank or missing payment URL counts as failure, even when success is set.
        if (!resp.success || url.isNullOrBlank()) return state.say(resp.error ?: "Не удалось создать платёж")
        openUrl(state, url)
        state.say("Оплатите на открывшейся странице — баланс обновится после оплаты")
    } catch (e: Throwable) {
        // Unauthorized ends the session. Other errors become a friendlier network message.
        if (isSiteUnauthorized(e)) return state.sessionExpired()
        state.say((e.localizedMessage ?: "Не удалось создать платёж").toFriendlyNetworkError())
    }
}

/**
 * Shows a rewarded video through myTarget; once it is watched the site adds the minutes (within its
 * daily limit) and result gets the answer.
 */
private fun watchRewardedAd(
    state: NavGraphState,
    context: Context,
    loading: MutableState<Boolean>,
    result: MutableState<RewardAdResponse?>,
) {
    loading.value = true
    // rewarded tells onDismiss whether the claim coroutine will clear loading. Without it,
    // dismissing after a reward would re-enable the button before the claim finishes.
    var rewarded = false
    val ad = RewardedAd(REWARDED_AD_SLOT_ID, context)
    ad.setListener(object : RewardedAd.RewardedAdListener {
        // The video is shown as soon as it loads.
        override fun onLoad(ad: RewardedAd) = ad.show()

        override fun onNoAd(error: IAdLoadingError, ad: RewardedAd) {
            // No ad: loading is cleared, the ad is released and a message shows, so the button can
            // be tried again.
            loading.value = false
            ad.destroy()
            state.say("Реклама сейчас недоступна, попробуйте позже")
        }

        override fun onReward(reward: Reward, ad: RewardedAd) {
            rewarded = true
            state.scope.launch {
                try {
                    // The claim uses the token at the time of the reward. A success also refreshes
                    // the profile so the new expiry and balance appear.
                    val resp = state.api.claimRewardAd(state.sessionToken.value)
                    result.value = resp
                    if (resp.success) state.refreshProfile(state.scope, silent = true)
                } catch (e: Throwable) {
                    if (isSiteUnauthorized(e)) state.sessionExpired()
                    else state.say((e.localizedMessage ?: "Не удалось начислить награду").toFriendlyNetworkError())
                } finally {
                    // loading is cleared whatever the claim's outcome.
                    loading.value = false
                }
            }
        }

        override fun onDismiss(ad: RewardedAd) {
            ad.destroy()
            // A dismissal without a reward clears loading here, because no claim coroutine will.
            if (!rewarded) loading.value = false
        }
    })
    // Loading starts here. Everything after it happens in the listener callbacks above.
    ad.load()
}

/**
 * Applies a promo code on the site. An empty code is refused before any request; the site's message
 * or error goes to promoStatus and the snackbar; a credited code refreshes the profile (balance).
 */
internal fun applyPromoCode(
    scope: CoroutineScope,
    promoStatus: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    lastSnackbarMessage: MutableState<String?>,
    lastSnackbarAt: MutableState<Long>,
    navController: NavHostController,
    sessionToken: MutableState<String>,
    promoLoading: MutableState<Boolean>,
    api: ApiService,
    subscriptionUrl: MutableState<String>,
    profileUi: MutableState<ProfileUi?>,
    context: Context,
    prefs: SharedPreferences,
    vpnState: State<MagicVpnUiState>,
    pendingVpnUrl: MutableState<String?>,
    expiredNoticeVisible: MutableState<Boolean>,
    code: String,
) {
    // Surrounding spaces are trimmed, and a code that becomes empty only sets a status, with no
    // request and no loading flag.
    val clean = code.trim()
    if (clean.isEmpty()) {
        promoStatus.value = "Введите промокод"
        return
    }
    // The loading flag is set before launching, so the Apply button disables at once.
    promoLoading.value = true
    scope.launch {
        try {
            val resp = api.applyPromo(sessionToken.value, clean)
            // Success shows the site's message and failure its error, each with a fallback text.
            // The snackbar then repeats the same text.
            promoStatus.value = if (resp.success) resp.message ?: "Промокод применён" else resp.error ?: "Промокод не подошёл"
            showSnackbarNow(snackbarHostState, lastSnackbarMessage, lastSnackbarAt, promoStatus.value)
            if (resp.success) {
                // Only a credited code refreshes the profile, which brings in the new balance.
                refreshProfileFromSite(
                    scope, sessionToken, api, subscriptionUrl, profileUi, context, prefs, vpnState, pendingVpnUrl,
                    expiredNoticeVisible, snackbarHostState, lastSnackbarMessage, lastSnackbarAt, navController, silent = true,
                )
            }
        } catch (e: Throwable) {
            if (isSiteUnauthorized(e)) {
                // An unauthorized answer hands off to the session-expired handling, and the promo
                // status is left as it was.
                handleSiteSessionExpired(prefs, navController, sessionToken, scope, snackbarHostState, lastSnackbarMessage, lastSnackbarAt)
            } else {
                promoStatus.value = (e.localizedMessage ?: "Не удалось применить промокод").toFriendlyNetworkError()
            }
        } finally {
            // The flag is cleared after success, failure or exception alike.
            promoLoading.value = false
        }
    }
}
