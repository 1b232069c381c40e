/*
 * Reads fields from a parsed VAST document, always from the linear part of the first creative, and
 * picks the widest MP4 media file. A null anywhere along the chain, or an empty creatives list,
 * yields null. VastUtils forwards four of these as object members.
 */
package ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun findClickThrough(vast: Vast?): String? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

fun findClickTracking(vast: Vast?): List<String>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}

fun findMediaFiles(vast: Vast?): List<MediaFile>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

fun findTrackingEvents(vast: Vast?): List<Tracking>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

fun pickWidestMp4(mediaFiles: List<MediaFile>?): MediaFile? {
    if (mediaFiles == null) {
        return null
    } else
        return mediaFiles.filter {
            // A file with no type is dropped; among mp4 files of widths 640 and 1280 the 1280 one
            // wins, and no match gives null.
            it.type?.contains("mp4") ?: false
        }.maxByOrNull { it.width }
}

/** The VAST helpers above, under the name their callers use. */
object VastUtils {
    fun findClickThrough(vast: Vast?): String? = ads.findClickThrough(vast)
    fun findClickTracking(vast: Vast?): List<String>? = ads.findClickTracking(vast)
    fun findTrackingEvents(vast: Vast?): List<Tracking>? = ads.findTrackingEvents(vast)
    fun pickWidestMp4(mediaFiles: List<MediaFile>?): MediaFile? = ads.pickWidestMp4(mediaFiles)
}
