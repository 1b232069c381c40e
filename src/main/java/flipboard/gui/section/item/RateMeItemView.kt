package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A page that asks the reader to rate the app. The answer is kept as the rate state, which the
 * rate prompt reads: "yes" opens the store page, "later" asks again after a while, "no" never.
 */
class RateMeItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItemView {
    private val rateButton: View by bindView(R.id.rate_me_yes)
    private val laterButton: View by bindView(R.id.rate_me_later)
    private val noButton: View by bindView(R.id.rate_me_no)
    private var item: FeedItem? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        rateButton.setOnClickListener {
            answer("yes")
            val url = ConfigLoader.getConfig().appRatingURL
            if (url != null) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        laterButton.setOnClickListener { answer("later") }
        noButton.setOnClickListener { answer("no") }
    }

    private fun answer(state: String) {
        FlipboardManager.instance.prefs.edit()
            .putString("rate_state", state)
            .putLong("rate_time", System.currentTimeMillis())
            .apply()
        visibility = View.GONE
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
    }
}
