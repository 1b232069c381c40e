package flipboard.model.flapresponse

import flipboard.model.Image

/**
 * A section offered by a section's content guide.
 */
class ContentGuideItem(
    val remoteid: String? = null,
    val title: String? = null,
    val description: String? = null,
    val feedType: String? = null,
    val service: String? = null,
    val image: Image? = null
)
