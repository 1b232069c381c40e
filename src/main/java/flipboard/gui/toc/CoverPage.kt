package flipboard.gui.toc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

/**
 * The first page of the tablet table of contents: the lead story of the user's cover stories,
 * its image filling the page with its title over it.
 */
class CoverPage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Shows the first item of the cover stories; with no cover stories loaded the page stays empty. */
    fun setup() {
        val imageView: FLMediaView = findViewById(R.id.cover_page_image)
        val titleView: TextView = findViewById(R.id.cover_page_title)
        val leadItem = FlipboardManager.instance.user.coverStories?.firstItem ?: return
        titleView.text = leadItem.title
        ImageLoader.create(context).load(leadItem.availableImage).into(imageView)
    }
}
