/*
 * Asks the shared API client for an envelope. It passes whichever of the four hash keys the map
 * holds, plus the flags, the current legal rule, the geolocation and the app package name.
 */
package app.bloom.sync

import com.selmemex.ats.model.Envelope
import java.util.HashMap

internal class EnvelopeLookup(
    private val hashes: HashMap<String, String>,
    private val flags: Int,
) {
    suspend fun run(): Envelope? {

        // With no API client configured there is nothing to query, so the lookup yields null
        // instead of failing.
        val apiClient = LRAtsManagerHelper.apiClient
            ?: return null

        return apiClient.getEnvelope(
            sha1 = hashes["SHA-1"],
            sha256 = hashes["SHA-256"],
            md5 = hashes["MD5"],
            customId = hashes["CustomId"],
            flags = flags,
            legalRule = LRAtsManagerHelper.getLegalRule(),
            geolocation = LRAtsManagerHelper.geolocationRepository?.getGeolocation(),
            userAgent = "//${LRAtsManagerHelper.context?.packageName ?: ""}",
            appId = 4,
        )
    }
}
