/*
 * Builds the Retrofit client for the site API. create first passes the given base URL through
 * baseUrl, then pairs it with an OkHttp client that resolves names through MagicDns and waits 15 s
 * to connect and 20 s to read, with Gson converting the JSON.
 */
package com.briravan.sub.data.api

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    /**
     * The system property magic.api.url, when set, replaces the scheme, host and port of baseUrl.
     */
    fun baseUrl(baseUrl: String): String {
        // A blank property counts as unset. A malformed value makes toHttpUrl throw, so create
        // fails instead of ignoring the override. The path of baseUrl is always kept.
        val override = System.getProperty("magic.api.url")?.takeIf { it.isNotBlank() }?.toHttpUrl()
        return if (override == null) baseUrl else baseUrl.toHttpUrl().newBuilder()
            .scheme(override.scheme)
            .host(override.host)
            .port(override.port)
            .build()
            .toString()
    }

    fun create(baseUrl: String): ApiService {
        val url = baseUrl(baseUrl)
        val client = OkHttpClient.Builder()
            .dns(MagicDns)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
