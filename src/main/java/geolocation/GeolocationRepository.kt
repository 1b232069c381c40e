package geolocation

import com.selmemex.ats.model.Geolocation
import logging.AtsLogger
import ats.api.AtsApiClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Responsible for retrieving and caching a geolocation result.
 */
internal open class GeolocationRepository(private val retrofitClient: AtsApiClient) {

   open var geolocation: Geolocation? = null
   @JvmName("cachedGeolocation") fun getGeolocation(): Geolocation? = geolocation

   /**
    * Returns null on a non-successful response or any exception other than cancellation, and in
    * those cases the cached geolocation keeps its previous value.
    */
   open suspend fun fetchGeolocation(): Geolocation? = try {
      val response = retrofitClient.geolocationService.getGeolocation()
      if (response.isSuccessful) {
         AtsLogger.debug(this, "Response code: ${response.code()}")
         geolocation = response.body()
         response.body()
      } else {
         null
      }
   } catch (e: CancellationException) {
      throw e
   } catch (e: Exception) {
      AtsLogger.error(this, "Failed to retrieve geolocation. $e")
      null
   }
}
