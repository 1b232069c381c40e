package ads2

import io.reactivex.rxjava3.functions.Function
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.service.FlipboardManager
import reactive.Optional as Single

internal object AdvertisingIdFetcher : Function<Int, Single<String>> {
    fun fetchAdvertisingId(it: Int): Single<String> {
        try {
            // Any exception in the lookup gives Single(null) instead of an error, and so does a
            // null id.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
            val adId = adInfo.id ?: return Single(null)
            val lat  =  adInfo.isLimitAdTrackingEnabled
            return Single(if (lat) "1" else "0")
        } catch (ex: Exception) {
            return Single(null)
        }
    }

    override fun apply(it: Int): Single<String> {
        return fetchAdvertisingId(it)
    }

}
