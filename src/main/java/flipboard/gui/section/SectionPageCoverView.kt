package flipboard.gui.section

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The masthead over the first page of a section in the home carousel: the section's logo when it
 * has one and the page's template lets a logo cover it, otherwise its title.
 */
class SectionPageCoverView(context: Context) : FrameLayout(context) {
    private val logoView = ImageView(context)
    private val titleView = TextView(context)

    init {
        // Below the carousel's title bar, as the page under it is.
        setPadding(0, resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height), 0, 0)
        addView(logoView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    fun bindSection(section: Section, allowOverlayLogo: Boolean) {
        val logo = section.meta.mastheadLogoLight
        if (allowOverlayLogo && logo != null) {
            logoView.visibility = View.VISIBLE
            titleView.visibility = View.GONE
            ImageLoader.create(context).load(logo).into(logoView)
        } else {
            logoView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            titleView.text = section.title
        }
    }
}
