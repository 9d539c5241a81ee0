package com.briravan.sub.navigation

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.briravan.sub.data.api.ApiFactory
import com.briravan.sub.data.api.MobileAuthRequest
import kotlinx.coroutines.runBlocking
import standin.site.SiteStandIn

/** Saves what LOGIN leaves behind (a session from the site and the subscription key), so the app starts on HOME past the splash. */
internal fun saveSignedInSession(account: SiteStandIn.Account, sub: SiteStandIn.Sub, onboardingDone: Boolean = true) {
    val token = runBlocking { ApiFactory.create("https://api.example/").mobileAuth(MobileAuthRequest(account.loginCode)) }.session_token
    ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("magic_vpn", Context.MODE_PRIVATE).edit()
        .putString("site_token", token).putString("subscription_url", sub.key)
        .putBoolean("show_splash", false).putBoolean("onboarding_done", onboardingDone).commit()
}
