/*
 * Lists playable videos that come after the current item in a section, using moreVideosSection or
 * else the origin section. bindSection subscribes to the section's event bus, tied to recyclerView
 * through LifecycleBinder, and then builds the list from the loaded items or asks for a feed
 * update. A fetch that ends and is not a load-more rebuilds the whole list, while load-more
 * additions are appended. setCurrentVideo moves the starting point and rebuilds, clicks open the
 * item through ArticleOpener, and unbindSection drops the subscription.
 */
package flipboard.activities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ads2.ActionHandler
import ads2.ArticleOpener
import ads2.VideoSourceResolver

import app.feed.ValidItem
import app.feed.VideoItem

import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import flipboard.service.FeedUpdater
import flipboard.service.Section

import observers.EmptyConsumer
import rx.LifecycleBinder

import text.StringFormatter
import text.StringUtils

import app.prefs.ViewUtils

import io.reactivex.rxjava3.disposables.Disposable

/**
 * Holds a recycler view that shows the video items of a section.
 */
internal class MoreVideosView(
    private val activity: FlipboardActivity,
    private val originSection: Section,
    private val moreVideosSection: Section?,
    private val navFrom: String,
    private var currentFeedItem: FeedItem?
) {

    /**
     * Fills its parent with the theme's default background and draws dividers between rows.
     */
    val recyclerView = RecyclerView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(
            ViewUtils.getAttrColor(
                activity,
                R.attr.backgroundDefault
            )
        )
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(VideoDividerDecoration())
    }

    /**
     * Every read and update below uses this one section, so the list and its events always agree.
     */
    private val feedSection = moreVideosSection ?: originSection
    private val videoFeed = ActionHandler(
        activity,
        null,
        feedSection,
        model = null,
        navFromItem = null,
        notifyMutedSourcesChanged = null,
        navContext = "media_player",
        similarArticleHandler = null
    )
    /**
     * The adapter passes each clicked row's item to onClickVideo.
     */
    private val adapter = VideoListAdapter(videoFeed) { onClickVideo(it) }

    init {
        recyclerView.adapter = adapter
    }

    private var subscription: Disposable? = null

    /**
     * Opens the video in the default reader with autoplay, passing the more-videos section id as
     * null when there is none.
     */
    private fun onClickVideo(item: ValidItem<FeedItem>) {
        ArticleOpener.open(
            activity,
            originSection.sectionId,
            moreVideosSection?.sectionId,
            item.legacyItem,
            navFrom = navFrom,
            openInDefaultReader = true,
            allowAutoPlay = true,
            navMethod = "item"
        )
    }

    /**
     * Returns null for items with no video form, items from the youtube.com domain, and URLs whose
     * mime type cannot be played natively.
     */
    private fun toVideoItem(item: FeedItem): VideoItem<FeedItem>? {
        val videoItem = item.toVideoItem(false) as? VideoItem<FeedItem>
        // Skip YouTube video items.
        if (videoItem != null && videoItem.sourceDomain != "youtube.com") {
            val previewUri = Uri.parse(videoItem.videoUrl)
            if (VideoSourceResolver.canPlayNatively(previewUri, videoItem.mimeType)) {
                return videoItem
            }
        }
        return null
    }

    private fun loadMoreVideos() {
        // Flattens the section: an item with children contributes its children in place of itself,
        // so [A, G(B, C)] becomes [A, B, C].
        val allSectionItems = mutableListOf<FeedItem>().also {
            for (i in feedSection.items) {
                it.addAll(i.items ?: listOf(i))
            }
        }

        // indexOf gives -1 when the current item is null or absent, so the sublist starts at 0 and
        // every item is considered. With the current item at index 2 of 5, only indexes 3 and 4
        // remain.
        val currentVideoItemIndex = allSectionItems.indexOf(currentFeedItem)
        val videosAfterCurrent = allSectionItems.subList(currentVideoItemIndex + 1, allSectionItems.size)

        val videoItems = mutableListOf<VideoItem<FeedItem>>().also { items ->
            for (feedItem in videosAfterCurrent) {
                // Hidden items are left out of the list.
                if (!feedSection.isItemHidden(feedItem)) {
                    val videoItem = toVideoItem(feedItem)
                    if (videoItem != null) {
                        items += videoItem
                    }
                }
            }
        }

        // Uses the "more from" format with the section's display name; if the section has no title
        // or no display name, it uses the generic heading.
        val title = feedSection.title?.let { sectionTitle ->
            StringUtils.displayName(sectionTitle)?.let { sectionName ->
                StringFormatter.format(activity.getString(R.string.more_from_section_format), sectionName)
            }
        } ?: activity.getString(R.string.more_videos)

        // Replaces the adapter's whole list rather than appending to it.
        adapter.setVideoList(currentFeedItem, videoItems, title)
    }

    /**
     * With no items yet, the list is filled later by the FetchEnded event handled in bindSection,
     * which is why bindSection subscribes before calling this.
     */
    private fun updateVisibility() {
        if (feedSection.items.isNotEmpty()) {
            loadMoreVideos()
        } else {
            // No items yet. Trigger loading the section.
            FeedUpdater.updateFeed(feedSection, false, false)
        }
    }

    fun bindSection() {
        val sectionEvents = StringUtils.observeOnMain(feedSection.eventBus.events()).doOnNext { sectionChange ->
            if (sectionChange is Section.Event.ItemAdded) {
                // Only load-more additions are appended, skipping hidden items and the current
                // item. Grouped items add their children.
                if (sectionChange.isLoadMore && !feedSection.isItemHidden(sectionChange.item) && sectionChange.item != currentFeedItem) {
                    for (feedItem in sectionChange.item.items ?: listOf(sectionChange.item)) {
                        val videoItem = toVideoItem(feedItem)
                        if (videoItem != null) {
                            adapter.addItem(videoItem)
                        }
                    }
                }
            } else if (sectionChange is Section.Event.FetchEnded && !sectionChange.isLoadMore) {
                // A full (non-load-more) fetch can change what follows the current item, so the
                // list is rebuilt.
                loadMoreVideos()
            }
        }
        // The disposable is kept so unbindSection can end the stream before LifecycleBinder does.
        subscription = LifecycleBinder.bindTo(sectionEvents, recyclerView).subscribeWith(EmptyConsumer()) as Disposable
        // Runs after subscribing, so events from a feed update it starts are not missed.
        updateVisibility()
    }

    fun unbindSection() {
        // Does nothing if bindSection was never called.
        subscription?.dispose()
    }

    /**
     * The list now begins after the new item, so it is rebuilt and scrolled back to its first row.
     */
    fun setCurrentVideo(videoItem: FeedItem?) {
        currentFeedItem = videoItem
        updateVisibility()
        recyclerView.scrollToPosition(0)
    }

    /**
     * Leaves dividerHeight of space above every row except the first and paints that strip with
     * the theme's divider color.
     */
    inner class VideoDividerDecoration : RecyclerView.ItemDecoration() {
        private val dividerHeight = activity.resources.getDimensionPixelSize(R.dimen.package_divider_height)
        private val dividerPaint = Paint().apply {
            color = ViewUtils.getAttrColor(
                activity,
                R.attr.dividerDefault
            )
        }
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // The row for which getChildAdapterPosition returns 0 gets no top offset; every other row gets
            // dividerHeight of space, which onDraw() fills.
            val dividerOffset = if (parent.getChildAdapterPosition(view) == 0) 0 else dividerHeight
            outRect.set(0, dividerOffset, 0, 0)
        }
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                // Skips the first row and any child without an adapter position, for which the
                // value is -1.
                if (position > 0) {
                    val right = parent.width.toFloat()
                    // The strip ends at the child's top minus its top margin. With top 120, margin
                    // 0 and dividerHeight 2, it covers 118 to 120.
                    val bottom = child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin.toFloat()
                    val top = bottom - dividerHeight
                    c.drawRect(0f, top, right, bottom, dividerPaint)
                }
            }
        }
    }
}
