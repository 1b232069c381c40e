/*
 * Two suspend GET calls request a new envelope or refresh an existing one. Each sends the
 * publisher ID, consent values, GPP values and application type as query parameters, plus an
 * Origin header. The repeated "it" and "iv" names pair each type with its value in argument order.
 * Retrofit leaves out a query parameter whose argument is null, so unused pairs are not sent.
 */
package ats.api

import com.selmemex.ats.model.EnvelopeResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.QueryMap

internal interface EnvelopeService {
    /**
     * Entries in extraParam are added as extra query parameters after the named ones;
     * JvmSuppressWildcards keeps the map's value type as Any, which Retrofit needs when it reads
     * the method signature.
     */
    @GET("identity/v2/envelope?")
    suspend fun getEnvelope(
        @Query("pid") publisherID: Int?,
        @Query("it") identifierType1: Int?,
        @Query("iv") hashedID1: String?,
        @Query("it") identifierType2: Int?,
        @Query("iv") hashedID2: String?,
        @Query("it") identifierType3: Int?,
        @Query("iv") hashedID3: String?,
        @Query("it") identifierType4: Int?,
        @Query("iv") customId: String?,
        @Query("ct") consentType: Int?,
        @Query("cv") consentValue: String?,
        @Query("gpp_sid") usStateId: Int?,
        @Query("gpp") gppValue: String?,
        @Query("atype") applicationType: Int,
        @Header("Origin") origin: String,
        @QueryMap extraParam: Map<String, @JvmSuppressWildcards Any>,
    ): Response<EnvelopeResponse>

    @GET("identity/v2/envelope/refresh?")
    suspend fun refreshEnvelope(
        @Query("pid") publisherID: Int?,
        @Query("it") envelopeType1: Int?,
        @Query("iv") lrEnvelope: String?,
        @Query("it") envelopeType2: Int?,
        @Query("iv") fbEnvelope: String?,
        @Query("ct") consentType: Int?,
        @Query("cv") consentValue: String?,
        @Query("gpp_sid") usStateId: Int?,
        @Query("gpp") gppValue: String?,
        @Query("atype") applicationType: Int,
        @Header("Origin") origin: String,
    ): Response<EnvelopeResponse>
}
