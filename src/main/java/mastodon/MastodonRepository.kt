package mastodon

import api.ApiResult
import app.flap.FlapApi
import mapping.map

/**
 * Checks Mastodon hosts with the content API, the way PixelfedRepository checks Pixelfed hosts.
 */
class MastodonRepository constructor(
    private val flapService: FlapApi
) {
    suspend fun verifyHost(hostName: String): ApiResult<Boolean?> {
        // Only the success flag of the response is kept, and it may be null.
        return flapService.verifyMastodonHost(hostName).map { it.success }
    }
}
