package com.briravan.sub.ui.components

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.briravan.sub.data.api.ApiFactory
import com.briravan.sub.data.api.MobileAuthRequest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.site.SiteStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceHelpersTest {
    private val site = SiteStandIn.start().also { System.setProperty("magic.api.url", it.baseUrl) }
    private val api = ApiFactory.create("https://api.example/")
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @After
    fun tearDown() {
        System.clearProperty("magic.api.url")
        site.close()
    }

    private fun login(account: SiteStandIn.Account) =
        runBlocking { api.mobileAuth(MobileAuthRequest(account.loginCode)).session_token!! }

    @Test
    fun plusOneDeviceIsPaidFromTheBalanceOrFailsWithTheServersText() = runBlocking {
        val rich = site.createAccount("rich", balance = 120.0)
        val sub = site.addSubscription(rich.userId, deviceLimit = 3, upgradePrice = 50)
        val closed = mutableStateOf(false)
        upgradeDeviceLimit(context, { closed.value = true }, {}, api, login(rich), sub.dbId, mutableStateOf(3), mutableStateOf(true))
        assertEquals(70.0, rich.balance, 0.0)
        assertEquals(4, sub.deviceLimit)
        assertTrue(closed.value)

        val poor = site.createAccount("poor", balance = 10.0)
        val poorSub = site.addSubscription(poor.userId, upgradePrice = 50)
        val tariffsOpened = mutableStateOf(false)
        val busy = mutableStateOf(true)
        upgradeDeviceLimit(context, {}, { tariffsOpened.value = true }, api, login(poor), poorSub.dbId, mutableStateOf(3), busy)
        assertEquals("Недостаточно средств на балансе: нужно 50 ₽", ShadowToast.getTextOfLatestToast())
        assertTrue(tariffsOpened.value)
        assertEquals(10.0, poor.balance, 0.0)
        assertFalse(busy.value)
    }

    @Test
    fun resetEmptiesTheDeviceList() = runBlocking {
        val account = site.createAccount("user")
        val sub = site.addSubscription(account.userId)
        OkHttpClient().newCall(Request.Builder().url(sub.key).header("x-hwid", "phone-1").build()).execute().close()
        val token = login(account)
        assertEquals(1, api.getDevices(token, sub.dbId).body()!!.count)

        resetDevices(context, {}, api, token, sub.dbId, mutableStateOf(true))
        assertEquals(0, api.getDevices(token, sub.dbId).body()!!.devices!!.size)
        assertEquals("Устройства отвязаны — переподключитесь", ShadowToast.getTextOfLatestToast())
    }
}
