/*
 * Checks a Pixelfed host through the Flap API and reduces a successful response to its nullable
 * success flag.
 */
package external.activitypub

import api.ApiResult
import app.flap.FlapApi
import mapping.map

class PixelfedRepository constructor(
    private val flapService: FlapApi
) {
    suspend fun verifyHost(hostName: String): ApiResult<Boolean?> {
        return flapService.verifyPixelfedHost(hostName).map { it.success }
    }
}
