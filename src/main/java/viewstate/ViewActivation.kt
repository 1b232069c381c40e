package viewstate

import android.view.View
import holders.FlipViewHolders

/** Tells the views in this view that their page became active or inactive. */
fun View.setActive(active: Boolean) = FlipViewHolders.setActive(this, active)
