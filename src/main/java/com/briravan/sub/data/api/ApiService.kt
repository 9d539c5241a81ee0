/*
 * Declares the site API as Retrofit suspend calls under api/mobile/, covering login, profile,
 * devices, tariffs, purchases and payments, promo, referral, support threads, diagnostics,
 * notices, banners, AmneziaWG locations, reward ads and push tokens. A call that returns a plain
 * body throws on a non-2xx reply or a network failure, so callers wrap it in try or runCatching.
 * The four calls that return Response throw only on network failure and hand back the status
 * otherwise. Every call except mobileAuth and appBanners sends the session token in one of the two
 * forms the interface comment names.
 */
package com.briravan.sub.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The provider's site API. `token` is the session token as a query parameter, `bearer` the same
 * token in the Authorization header.
 */
interface ApiService {
    /**
     * Sends no token at all, only the entered code in the JSON body.
     */
    @POST("api/mobile/auth")
    suspend fun mobileAuth(@Body body: MobileAuthRequest): MobileAuthResponse

    @GET("api/mobile/profile")
    suspend fun siteProfile(@Query("token") token: String): SiteProfileResponse

    /**
     * Returns Response, so a non-2xx reply comes back with its status instead of throwing. Its
     * body() is then null, which DevicesRoute treats like a failed load.
     */
    @GET("api/mobile/devices")
    suspend fun getDevices(
        @Query("token") token: String,
        @Query("subscription_db_id") subscriptionDbId: Long
    ): Response<DevicesResponse>

    /**
     * The result is wrapped in Response, so a refused upgrade can be read from the status and
     * error body rather than caught as an exception.
     */
    @POST("api/mobile/devices/upgrade")
    suspend fun upgradeDeviceLimit(
        @Header("Authorization") bearer: String,
        @Body body: UpgradeDeviceLimitRequest
    ): Response<UpgradeDeviceLimitResponse>

    /**
     * Takes the same request type as the upgrade call as its body.
     */
    @POST("api/mobile/devices/reset")
    suspend fun resetDevices(
        @Header("Authorization") bearer: String,
        @Body body: UpgradeDeviceLimitRequest
    ): Response<DevicesResetResponse>

    @GET("api/mobile/tariffs")
    suspend fun siteTariffs(@Query("token") token: String): SiteTariffsResponse

    @POST("api/mobile/subscriptions/buy")
    suspend fun buySubscription(
        @Header("Authorization") bearer: String,
        @Body body: SiteBuySubscriptionRequest
    ): SiteBuySubscriptionResponse

    @POST("api/mobile/subscriptions/extend")
    suspend fun extendSubscription(
        @Header("Authorization") bearer: String,
        @Body body: SiteExtendSubscriptionRequest
    ): SiteExtendSubscriptionResponse

    @POST("api/mobile/payments")
    suspend fun createPayment(
        @Header("Authorization") bearer: String,
        @Body body: SitePaymentRequest
    ): SitePaymentResponse

    /**
     * A POST whose promo code travels in the query string, with no body.
     */
    @POST("api/mobile/promo")
    suspend fun applyPromo(
        @Header("Authorization") bearer: String,
        @Query("code") code: String
    ): SitePromoResponse

    @GET("api/mobile/referral")
    suspend fun getReferral(@Header("Authorization") bearer: String): SiteReferralResponse

    @POST("api/mobile/referral")
    suspend fun saveReferral(
        @Header("Authorization") bearer: String,
        @Body body: SiteReferralRequest
    ): SiteReferralResponse

    @GET("api/mobile/support")
    suspend fun supportRequests(@Header("Authorization") bearer: String): SupportRequestsResponse

    /**
     * {id} is filled from the support request id; the reply and close calls below address the same
     * thread by the same id.
     */
    @GET("api/mobile/support/{id}")
    suspend fun supportRequest(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int
    ): SupportRequestDetailResponse

    @POST("api/mobile/support/{id}/reply")
    suspend fun supportReply(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: SupportReplyRequest
    ): SupportReplyResponse

    @POST("api/mobile/support/{id}/close")
    suspend fun supportClose(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int
    ): SupportCloseResponse

    @POST("api/mobile/diagnostic")
    suspend fun sendDiagnostic(
        @Header("Authorization") bearer: String,
        @Body body: AppDiagnosticRequest
    ): AppDiagnosticResponse

    @GET("api/mobile/notices")
    suspend fun siteNotices(@Query("token") token: String): SiteNoticesResponse

    /**
     * The only call that takes no parameters, so no token is sent.
     */
    @GET("api/mobile/banners")
    suspend fun appBanners(): AppBannerResponse

    /**
     * Sends the token as a query parameter, like the profile, tariffs and notices calls.
     */
    @GET("api/mobile/awg-locations")
    suspend fun awgLocations(@Query("token") token: String): AwgLocationsResponse

    @POST("api/mobile/reward-ad")
    suspend fun claimRewardAd(@Header("Authorization") bearer: String): RewardAdResponse

    /**
     * Response<Unit> means only the status of the reply is used. The push token goes in the query
     * string.
     */
    @POST("api/mobile/push-token")
    suspend fun registerPushToken(
        @Header("Authorization") bearer: String,
        @Query("push_token") pushToken: String
    ): Response<Unit>
}
