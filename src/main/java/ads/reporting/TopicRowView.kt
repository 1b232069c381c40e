package ads.reporting

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import flipboard.core.R
import flipboard.gui.TopicTagView
import text.ColorUtils

/**
 * The topic row view is a rather specific implementation that's meant to hold
 * topic tag views in a row that are both even in spacing and properly aligned.
 */
@SuppressLint("ViewConstructor")
class TopicRowView(context: Context, maxTopicsPerRow: Int): LinearLayout(context) {

    /**
     * Horizontal padding of the row.
     */
    private val horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.spacing_16)

    /**
     * Space between items in the row.
     */
    private val itemSpacing = context.resources.getDimensionPixelSize(R.dimen.spacing_10)

    /**
     * Provides a list of topic tags that can be quickly found and manipulated as needed.
     */
    val topicTagViews: MutableList<TopicTagView>

    /**
     * This value tracks the total available width to render topic tag views.
     */
    val totalAvailableWidthForTopicTagViews: Int

    private fun inflateTopicTagView(parent: ViewGroup): TopicTagView {
        return LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_topic_row, parent, false) as TopicTagView
    }

    /**
     * The available width comes from the screen width, not this view's measured width, so it is
     * known before layout. Example: screen 1080, padding 48 each side, spacing 30, three topics
     * gives 1080 − 96 − 60 = 924.
     */
    init {
        // TopicPickerRows reads topicTagViews[0] as its measuring view, so at least one tag view
        // must exist.
        if (maxTopicsPerRow < 1) {
            throw IllegalArgumentException("maxTopicsPerRow must be >= 1")
        }

        // Setup default values.
        setPadding(horizontalPadding, 0, horizontalPadding, 0)
        orientation = LinearLayout.HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Setup views that will eventually be put into the row.
        topicTagViews = mutableListOf<TopicTagView>().apply {
            for (i in 0 until maxTopicsPerRow) {
                // The tag is inflated unattached, so it takes layout params from this row and is
                // added explicitly below between spacers.
                add(inflateTopicTagView(this@TopicRowView))
            }
        }

        // Put the topics in the row with spaces between them.
        for (i in 0 until maxTopicsPerRow) {

            // If we're not the first in the row, add a little padding to the left.
            if (i > 0) {
                // Fixed-width gaps: n tags get n − 1 spaces, which the width computation
                // subtracts.
                addView(Space(context), itemSpacing, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            addView(topicTagViews[i])
        }

        // Compute the total available width for topic tag views.
        totalAvailableWidthForTopicTagViews = ColorUtils.screenWidth() - paddingLeft - paddingRight - (maxTopicsPerRow - 1) * itemSpacing
    }
}
