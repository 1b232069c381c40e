/*
 * Posts DebugData as a JSON body to a URL passed on each call; Retrofit resolves that URL against
 * the base URL.
 */
package ats.api

import com.selmemex.ats.model.DebugData
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

internal interface DebugDataService {

    @POST
    suspend fun postDebugData(
        @Body debugData: DebugData,
        @Url url: String
    )
}
