/*
 * Both suspend calls target the same JSON resource with the SDK version header: the HEAD call
 * returns only status and headers, so its body type is Void, while the GET call decodes the body
 * into a Configuration.
 */
package ats.api

import com.selmemex.ats.model.Configuration
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header

internal interface ConfigurationService {

    @HEAD("ats_on_device_selmemex.json")
    suspend fun postConfiguration(@Header("lr-ats-sdk-version") sdkVersionCode: String): Response<Void>

    @GET("ats_on_device_selmemex.json")
    suspend fun getConfiguration(
        @Header("lr-ats-sdk-version") sdkVersionCode: String
    ): Response<Configuration>

}
