/*
 * Declares one suspend GET call that fetches the list of active deals for a configuration ID,
 * sending the SDK access key as a request header.
 */
package ats.api

import com.selmemex.ats.model.BloomFilterResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

internal interface BloomFilterService {
    @GET("get-active-deals/{configurationId}")
    suspend fun getActiveDeals(
        @Header("sdk-access-key") accessKey: String,
        @Path("configurationId") configurationId: String
    ): Response<List<BloomFilterResponse>>
}
