package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * A tag that shows the title of a topic. Bound to an item's topic link, a tap opens that topic.
 */
open class TopicTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FLTextView(context, attrs) {

    /** When set, the tag shrinks a little while it is pressed. */
    var touchScalingEnabled = false

    fun setTopicText(topicText: CharSequence?) {
        text = topicText
    }

    /**
     * Shows the title of [topicLink], the topic of [item] in [section], and opens the topic when
     * tapped.
     */
    fun bind(section: Section?, item: FeedItem, topicLink: FeedSectionLink) {
        setTopicText(topicLink.title)
        setOnClickListener {
            SectionLauncher.fromFeedLinkWithReferral(topicLink, referringSection = section)
                .startFromItem(context, UsageEvent.NAV_FROM_TOPIC_TAG, section?.sectionId, item.id)
        }
    }

    fun setTopic(section: Section?, item: FeedItem, topicLink: FeedSectionLink) = bind(section, item, topicLink)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animate().scaleX(1f).scaleY(1f).start()
            }
        }
        return super.onTouchEvent(event)
    }

    companion object {
        private const val PRESSED_SCALE = 0.95f
    }
}
