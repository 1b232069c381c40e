package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * Callers get null for both a missing asset and one holding only whitespace.
 */
fun NativeCustomFormatAd.assetText(assetName: String): String? {
    return readAssetText(assetName)
}

/** The text of the asset, or an empty text when the ad has none. */
fun NativeCustomFormatAd.getAssetText(assetName: String): String = getText(assetName)?.toString().orEmpty()

// Missing and blank assets are both reported as null.
private fun NativeCustomFormatAd.readAssetText(assetName: String): String? {
    // getText yields a CharSequence, which is turned into a String before the blank check.
    val value = getText(assetName)?.toString()
    return if (value == null || value.isBlank()) null else value
}
