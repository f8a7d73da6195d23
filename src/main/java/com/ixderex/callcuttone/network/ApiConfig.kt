package com.ixderex.callcuttone.network

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiConfig {

    private const val LOCAL_URL = "http://localhost:5234/"

    private const val LIVE_URL = ""

    // Toggle this flag. No live server is configured (LIVE_URL is empty), so the app talks to
    // LOCAL_URL, where the backend stand-in in stubs/ listens.
    private const val USE_LIVE_SERVER = false

    val BASE_URL: String
        get() = if (USE_LIVE_SERVER) LIVE_URL else LOCAL_URL

    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Request and response lines only: bodies carry the one-time code and the session token.
        level = HttpLoggingInterceptor.Level.BASIC
        redactHeader("Authorization")
    }

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(
            json.asConverterFactory("application/json".toMediaType())
        )
        .build()

    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
