package extensions

import androidx.annotation.DrawableRes
import flipboard.core.R
import flipboard.model.ConfigService

/**
 * The like button's icon for the service: a star where the service stars items, a heart otherwise;
 * filled once the item is liked.
 */
@DrawableRes
fun getLikeIconRes(service: ConfigService, isLiked: Boolean): Int =
    if (service.likeActionType == "star") {
        if (isLiked) R.drawable.ic_blnc_star_filled else R.drawable.ic_blnc_star
    } else {
        if (isLiked) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart
    }

/** The comment button's icon; every service comments alike. */
@DrawableRes
@Suppress("UNUSED_PARAMETER")
fun getCommentIcon(service: ConfigService): Int = R.drawable.ic_blnc_comment
