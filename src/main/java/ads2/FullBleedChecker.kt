package ads2

import com.flipboard.data.models.ValidImage
import app.feed.ValidItem
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import kotlin.math.abs

object FullBleedChecker {
    /**
     * Full bleed candidate check for images, based on [FeedItem], [ValidImage], a [ConfigLoader] constant
     * and the parent's width and height.
     *
     * @param [item] for finding the nsfw flag of the item
     * @param [image] for finding size and display ratio of [image]
     * @param [parentWidth] width of the area the image would fill.
     * @param [parentHeight] height of the area the image would fill.
     *
     * @return true if [image] is considered to be a full bleed candidate.
     */
    fun isFullBleedCandidate(
        item: ValidItem<FeedItem>,
        image: ValidImage?,
        parentWidth: Int,
        parentHeight: Int
    ): Boolean {
        // Maximum upscale per side: a 400 px wide image can cover a parent up to 1000 px wide.
        val threshold = 2.5f

        // Order matters: the null check smart-casts image for the checks below it.
        return when {

            // If item is nsfw, not full bleed candidate
            item.core.legacyItem.nsfw>0 -> false
            // If image does not exist, not full bleed candidate
            image ==null -> false
            // If the image has no usable size, not full bleed candidate
            !image.hasDimensions() -> false
            // If the image is too small for stretching over the parent, not full bleed candidate
            image.width * threshold < parentWidth -> false
            // In the ratio check below, a zero parent height yields an infinite or NaN ratio, so
            // the comparison fails and the result is false.
            image.height * threshold < parentHeight -> false
            else ->
                // The image ratio must be close enough to the parent's ratio
                abs(image.aspectRatio - parentWidth.toFloat() / parentHeight.toFloat()) < ConfigLoader.getConfig().imageMaxFullBleedRatioDifference
        }

    }

}
