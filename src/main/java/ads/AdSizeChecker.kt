/*
 * Checks whether a scaled image overshoots its target by no more than twice the scaled safe zone,
 * on both width and height.
 */
package ads

object AdSizeChecker {

    @JvmStatic
    fun isWithinSafeZone(
        imageWidth: Int,
        imageHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
        scale: Float,
        safeZone: Int
    ): Boolean {
        val max = safeZone * scale * 2
        return scale * imageWidth - targetWidth <= max && scale * imageHeight - targetHeight <= max
    }

}
