package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The page of a section that has nothing to show: a spinner while it is loading, then the text
 * the feed sent for an empty section. It can also offer to accept an invite to the section.
 */
class NoContentView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), FeedItemView {
    private val progressView: ProgressBar by bindView(R.id.no_content_progress)
    private val messageView: TextView by bindView(R.id.no_content_message)
    private val acceptInviteButton: Button by bindView(R.id.no_content_accept_invite)
    private var item: FeedItem? = null

    var section: Section? = null
        set(value) {
            field = value
            update()
        }

    var loading: Boolean = true
        set(value) {
            field = value
            update()
        }

    private fun update() {
        progressView.visibility = if (loading) View.VISIBLE else View.GONE
        val text = section?.meta?.noItemsText
        messageView.text = text
        messageView.visibility = if (!loading && !text.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /** Shows the accept button, which calls [onAccept] and then hides itself. */
    fun showAcceptInvite(onAccept: (onAccepted: () -> Unit) -> Unit) {
        acceptInviteButton.visibility = View.VISIBLE
        acceptInviteButton.setOnClickListener {
            onAccept { acceptInviteButton.visibility = View.GONE }
        }
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
    }
}
