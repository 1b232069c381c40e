package ads

/**
 * The options a native ad request to Google Ad Manager asks for: more than one image, image
 * URLs rather than loaded images, the app's own "mute this ad" control, and for video ads
 * whether they start muted and use the app's own controls.
 */
class AdRequestConfig(
    val requestMultipleImages: Boolean,
    val returnUrlsForImageAssets: Boolean,
    val customMuteThisAd: Boolean,
    val startVideoMuted: Boolean,
    val customVideoControls: Boolean
)
