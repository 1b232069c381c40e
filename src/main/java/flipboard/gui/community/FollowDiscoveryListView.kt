/*
 * Shows a header above a stack of topic suggestions, preferring topics the user does not yet
 * follow, and swaps in a new topic when one is followed. updateTopics binds the pre-created item
 * views and records every topic in reserveTopics. onMeasure then hides the items that do not fit
 * the height and removes the shown ones from the reserve, so the reserve holds only unshown topics
 * after a measure pass. When an item view reports a follow, replaceItem fades it out, and
 * ReplacementListener binds the first reserve topic and fades the view back in.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import app.community.FollowDiscoveryItemView
import app.community.followDiscoveryVerbose
import app.feed.GroupItem
import app.feed.SectionItem
import flipboard.core.R
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger

class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : MarginAwareViewGroup(context, attrs) {
    private var section: Section? = null
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * When set, this replaces the parent's height spec as the measured height.
     */
    var maxHeight: Int? = null
    // Topics not shown yet, used to replace items the user follows
    private val reserveTopics = LinkedHashMap<String, SectionItem<FeedItem>>()
    private val headerContainer by bindView<View>(R.id.follow_discovery_list_header)
    private val itemViews = mutableListOf<FollowDiscoveryItemView>()
    private val childViewMargin by lazyViewDimenPixelSizeFinder(R.dimen.spacing_48)
    private val space by lazyViewDimenPixelSizeFinder(R.dimen.spacing_16)

    fun updateTopics(section: Section,
                     item: GroupItem<FeedItem>) {
        this.section = section
        val items = item.items

        val allTopics = items.filterIsInstance<SectionItem<FeedItem>>()
        // Falls back to all topics if the user follows every one of them, so the list is not left
        // empty while the input has topics.
        val topics = allTopics
                .filter { FlipboardManager.instance.user.findSection(it.sectionLink.remoteId)?.isFollowed != true }
                .takeUnless { it.isEmpty() }
                ?: allTopics

        reserveTopics.clear()
        // Views past the topic count are hidden. With more than MAX_ITEMS topics, the surplus goes
        // only to the reserve.
        itemViews.drop(topics.size).forEach { it.visibility = GONE }

        if (topics.isNotEmpty()) {
            val log = followDiscoveryVerbose
            if (log.isEnabled) {
                val logTag = if (log == Logger.main) Logger.baseTag else "${Logger.baseTag}: ${log.name}"
                Log.d(logTag, "${topics.size} topics to show: ${topics.map { "[${it.title}]" }}" +
                        "\nOriginal list (${allTopics.size}): ${allTopics.map { "[${it.title}]" }}")
            }

            // Keyed by linkKey, so duplicate topics collapse into one entry that keeps the first
            // position and holds the last item.
            topics.forEach { reserveTopics[it.linkKey] = it }

            itemViews.zip(topics).forEach { (view, item) ->
                view.visibility = VISIBLE
                view.bind(item, section)
                view.onFollow = ::replaceItem
            }
        } else {
            val log = followDiscoveryVerbose
            if (log.isEnabled) {
                val logTag = if (log == Logger.main) Logger.baseTag else "${Logger.baseTag}: ${log.name}"
                Log.d(logTag, "No topics to show" +
                        "\nOriginal list (${allTopics.size}): ${allTopics.map { "[${it.title}]" }}")
            }
        }
    }

    private fun replaceItem(itemView: FollowDiscoveryItemView) {
        // Takes the oldest reserve topic. With an empty reserve nothing happens, and the view
        // keeps showing the topic just followed.
        reserveTopics
                .keys
                .firstOrNull()
                ?.let { key -> reserveTopics.remove(key) }
                ?.also { item ->
                    itemView.animate()
                            .alpha(0F)
                            .setStartDelay(500)
                            .setDuration(300)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .setListener(ReplacementListener(itemView, item))
                            .start()
                }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Creates all MAX_ITEMS views once, hidden. The cast below relies on addView giving them
        // margin layout params. The first item sits further below the header than the spacing
        // between later items.
        repeat(MAX_ITEMS) { index ->
            val itemView = FollowDiscoveryItemView(context)
            itemViews.add(itemView)
            addView(itemView)
            val topMargin = if (index == 0) childViewMargin else space
            val layoutParams = itemView.layoutParams as MarginLayoutParams
            layoutParams.setMargins(layoutParams.leftMargin, topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
            itemView.layoutParams = layoutParams
            itemView.visibility = GONE
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val itemLeft = paddingLeft
        var itemTop = paddingTop
        val itemRight = right - left - paddingRight

        // The header goes first, then each item below the previous one, each step adding what
        // layoutTop returns.
        itemTop += MarginAwareViewGroup.layoutTop(headerContainer, itemTop, itemLeft, itemRight, Gravity.CENTER)

        itemViews.forEach {
            itemTop += MarginAwareViewGroup.layoutTop(it, itemTop, itemLeft, itemRight, Gravity.CENTER)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = this.maxHeight
        val selfWidth = MeasureSpec.getSize(widthMeasureSpec)
        val selfHeight = when {
            // The size of this spec is just maxHeight, so the parent's height spec is ignored
            // here.
            maxHeight != null -> MeasureSpec.getSize(MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
            else -> MeasureSpec.getSize(heightMeasureSpec)
        }
        var itemHeight = selfHeight - paddingTop - paddingBottom

        measureChildWithoutUsed(headerContainer, widthMeasureSpec, heightMeasureSpec)
        itemHeight -= MarginAwareViewGroup.heightWithMargins(headerContainer)

        itemViews.forEach { view ->
            measureChildWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val height = MarginAwareViewGroup.heightWithMargins(view)
            // Items are kept while they fit the height left. A visible item that does not fit is
            // hidden, though a later, shorter one may still fit. Example: 600 px with a 100 px
            // header leaves 500, so with 120 px items four stay and the rest go GONE.
            if (view.visibility == VISIBLE && itemHeight >= height) {
                itemHeight -= height

                view.item?.also { item ->
                    if (reserveTopics.remove(item.linkKey) != null) {
                        val log = followDiscoveryVerbose
                        if (log.isEnabled) {
                            val logTag = if (log == Logger.main) Logger.baseTag else "${Logger.baseTag}: ${log.name}"
                            Log.d(logTag, "Showing [${item.title}] in initial list")
                        }
                    }
                }
            } else {
                view.visibility = GONE
            }
        }

        // Always reports the full available height, not the height of the items.
        setMeasuredDimension(selfWidth, selfHeight)
    }

    private inner class ReplacementListener(private val itemView: FollowDiscoveryItemView,
                                            private val item: SectionItem<FeedItem>): AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            val log = followDiscoveryVerbose
            if (log.isEnabled) {
                val logTag = if (log == Logger.main) Logger.baseTag else "${Logger.baseTag}: ${log.name}"
                Log.d(logTag, "Replacing topic: [${itemView.item?.title}] -> [${item.title}]" +
                        "\nRemaining reserve topics (${reserveTopics.size}): ${reserveTopics.map { "[${it.value.title}]" }}")
            }

            // Binding happens while the view is fully transparent, between the fade-out and the
            // fade-in.
            itemView.bind(item, section)
            // The listener is cleared because the view's animator keeps its listener between
            // animations. Without that, the end of the fade-in would run another replacement.
            itemView.animate().alpha(1F).setDuration(300)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setListener(null)
                    .setStartDelay(500)
                    .start()
        }
    }

    companion object {
        private const val MAX_ITEMS = 10
    }
}
