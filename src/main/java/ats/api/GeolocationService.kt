/*
 * One suspend GET to the host root returns a Geolocation; the leading slash drops any path in the
 * base URL.
 */
package ats.api

import com.selmemex.ats.model.Geolocation
import retrofit2.Response
import retrofit2.http.GET

internal interface GeolocationService {
    @GET("/")
    suspend fun getGeolocation(): Response<Geolocation>

}
