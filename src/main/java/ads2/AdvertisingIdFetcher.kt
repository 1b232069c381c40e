package ads2

import io.reactivex.rxjava3.functions.Function
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.service.FlipboardManager
import reactive.Optional

internal object AdvertisingIdFetcher : Function<Int, Optional<String>> {
    fun fetchAdvertisingId(it: Int): Optional<String> {
        try {
            // Any exception in the lookup gives Optional(null) instead of an error, and so does a
            // null id.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
            val adId = adInfo.id ?: return Optional(null)
            val lat  =  adInfo.isLimitAdTrackingEnabled
            return Optional(if (lat) "1" else "0")
        } catch (ex: Exception) {
            return Optional(null)
        }
    }

    override fun apply(it: Int): Optional<String> {
        return fetchAdvertisingId(it)
    }

}
