package ads

import com.amazon.device.ads.DTBAdSize

/**
 * The Amazon TAM (Transparent Ad Marketplace) bid asked for before a Google Ad Manager request:
 * the slots and sizes bid on. The bid's key-values go on the Google Ad Manager request; the
 * request info names the slots asked for, so the ad's log tells which bid went with it.
 */
class TamTargeting(private val sizes: List<DTBAdSize>) {
    /** Each slot asked for with its size, e.g. "slot-1:320x50,slot-2:300x250". */
    fun requestInfo(): String = sizes.joinToString(",") { "${it.slotUUID}:${it.width}x${it.height}" }
}
