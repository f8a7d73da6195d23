/*
 * Declares the backend endpoints as Retrofit suspend functions, which ApiConfig turns into a
 * working client. Each returns a Response wrapper, so callers must check the status and body
 * themselves. sendOtp starts the login flow, and verifyOtp returns the token. Endpoints that need
 * authentication take that token as an explicit header argument rather than through an
 * interceptor.
 */
package com.ixderex.callcuttone.network

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("api/Auth/send-otp")
    suspend fun sendOtp(
        @Body request: SendOtpRequest
    ): Response<SimpleResponse>

    @POST("api/Auth/verify-otp")
    suspend fun verifyOtp(
        @Body request: VerifyOtpRequest
    ): Response<AuthResponse>

    /**
     * The string is sent as the Authorization header exactly as given, so the caller must supply
     * the full header value.
     */
    @GET("api/User/me")
    suspend fun getCurrentUser(
        @Header("Authorization") bearerToken: String
    ): Response<UserProfileResponse>

    @PUT("api/User/profile")
    suspend fun updateProfile(
        @Header("Authorization") bearerToken: String,
        @Body body: UpdateProfileRequest
    ): Response<SimpleResponse>

    @GET("api/User/by-phone/{phoneNumber}/active-tone")
    suspend fun getActiveToneByPhone(
        @Header("Authorization") bearerToken: String,
        @Path("phoneNumber") phoneNumber: String
    ): Response<CallerToneResponse>

    /**
     * When category is null, Retrofit omits the query parameter; status on getMyTones behaves the
     * same way.
     */
    @GET("api/Tone")
    suspend fun getTones(
        @Query("category") category: String? = null
    ): Response<List<ToneResponse>>

    @GET("api/Tone/categories")
    suspend fun getCategories(): Response<List<String>>

    @GET("api/UserTone/my-tones")
    suspend fun getMyTones(
        @Header("Authorization") auth: String,
        @Query("status") status: String? = null
    ): Response<List<UserToneResponse>>

    /**
     * The unnamed file part must be a prebuilt MultipartBody.Part that carries its own form name
     * and filename.
     */
    @Multipart
    @POST("api/UserTone/record")
    suspend fun recordOrUploadTone(
        @Header("Authorization") auth: String,
        @Part file: MultipartBody.Part,
        @Part("name") name: RequestBody,
        @Part("durationSec") durationSec: RequestBody,
        @Part("source") source: RequestBody
    ): Response<UserToneResponse>

    @PUT("api/UserTone/set-active")
    suspend fun setActiveTone(
        @Header("Authorization") auth: String,
        @Body request: SetActiveToneRequest
    ): Response<SimpleOkResponse>
}
