/*
 * Builds one Retrofit instance over a single OkHttp client and creates each API service interface
 * from it, so all services share the same base URL, timeouts and JSON converter. All setup happens
 * in the constructor, so the services can be called as soon as the object exists.
 */
package ats.api

import retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.selmemex.ats.model.ErrorBody
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

internal class AtsApiClient(baseUrl: String, timeout: Long? = null) {
    /**
     * Unknown response fields are skipped instead of failing decoding, and with explicitNulls off,
     * null properties are left out when encoding request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    val geolocationService: GeolocationService
    val configurationService: ConfigurationService
    private val ecstService: ECSTService
    val envelopeService: EnvelopeService
    internal val bloomFilterService: BloomFilterService
    private val errorBodyConverter: Converter<ResponseBody, ErrorBody>
    val debugDataService: DebugDataService

    init {
        // A null timeout falls back to 10 seconds, and the same value is applied separately to the
        // connect, write and read phases.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(timeout ?: 10, TimeUnit.SECONDS)
            .writeTimeout(timeout ?: 10, TimeUnit.SECONDS)
            .readTimeout(timeout ?: 10, TimeUnit.SECONDS)
            .build()

        val contentType = "application/json".toMediaType()
        val retrofit = Retrofit.Builder()
            .addConverterFactory(json.asConverterFactory(contentType))
            .baseUrl(baseUrl)
            .client(client)
            .build()
        geolocationService = retrofit.create(GeolocationService::class.java)
        configurationService = retrofit.create(ConfigurationService::class.java)
        envelopeService = retrofit.create(EnvelopeService::class.java)
        bloomFilterService = retrofit.create(BloomFilterService::class.java)
        // Decodes a failed response body into ErrorBody using the same JSON settings as the
        // services; the empty array means no annotations are passed to the converter lookup.
        errorBodyConverter = retrofit.responseBodyConverter(ErrorBody::class.java, arrayOfNulls(0))
        debugDataService = retrofit.create(DebugDataService::class.java)
        ecstService = retrofit.create(ECSTService::class.java)
    }
}
