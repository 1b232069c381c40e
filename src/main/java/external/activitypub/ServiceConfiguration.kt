package external.activitypub

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * What the instance selector shows for one fediverse service: its logo and brand colour, the
 * hint of the host field, the HTML help text under it, and the nav-from of its login screen.
 */
data class ServiceConfiguration(
    val id: String,
    @DrawableRes val logoResId: Int,
    @ColorRes val colorResId: Int,
    val placeholder: String,
    val helpText: String,
    val loginOpenedFrom: String
)
