/*
 * Renders a magazine cover header. bind fills the cover image, title, subtitle, contributors line
 * and up to four metrics from a MagazineCoverItem and stores its cover item in coverItem. While
 * the view is attached, a Section event stream rebuilds the contributors line whenever the section
 * whose remoteId matches the bound cover's sectionId changes. Both the event filter and the
 * metrics fetch callback read coverItem, so they always act on the most recent bind.
 */
package app.ui.packages

import ads2.ActionHandler
import ads2.TextLinkifier
import app.feed.SectionCoverItem
import app.prefs.ViewUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import observers.EmptyConsumer
import rx.bindTo
import text.applySchedulers

class MagazineHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)
    ),
    ActivePageRecyclerViewWrapper.FloatingViewHolder {

    private val imageContainer =
        itemView.findViewById<View>(R.id.feed_header_magazine_image_container)
    private val image = itemView.findViewById<FLMediaView>(R.id.feed_header_magazine_image)
    private val title = itemView.findViewById<TextView>(R.id.feed_header_magazine_title)
    private val author = itemView.findViewById<TextView>(R.id.feed_header_magazine_author)
    private val subtitle = itemView.findViewById<TextView>(R.id.feed_header_magazine_subtitle)
    private val metricBar = itemView.findViewById<MetricBar>(R.id.feed_header_magazine_metric_bar)

    /**
     * Assigned on each bind. The event stream reads it to match sections, and the metrics callback
     * reads it to detect a rebind.
     */
    private lateinit var coverItem: SectionCoverItem<FeedItem>

    override fun isFloatingEnabled(): Boolean =
        super.isFloatingEnabled()

    init {
        itemView.context.also { context ->
            metricBar.setUnselectedTextColor(
                ViewUtils.getColorAttr(context, R.attr.textQuaternaryOld))
        }
        author.setOnClickListener { actionHandler.openMagazineCover() }
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // A new subscription is built on every attach and bound to itemView through bindTo.
            // The detach callback itself does nothing.
            override fun onViewAttachedToWindow(v: View) {
                // Refresh the contributors line when the cover's section changes
                Section.eventBus
                    .events()
                    .filter { sectionEvent ->
                        sectionEvent is Section.GlobalEvent.Changed &&
                            sectionEvent.section.remoteId == coverItem.sectionId
                    }
                    .distinctUntilChanged()
                    .map { sectionEvent ->
                        AttributionTextFormatter.getContributorsList(sectionEvent.section, coverItem.item)
                    }
                    .applySchedulers()
                    .doOnNext { contributors ->
                        ViewUtils.setTextOrGone(
                            author,
                            TextLinkifier.buildContributorsText(contributors, itemView.context),
                        )
                    }
                    .bindTo(itemView)
                    .subscribe(EmptyConsumer())
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    private fun showMetrics(metrics: List<Metric>) {
        // Caps the list at four entries. Six metrics give subList(0, 4), two give subList(0, 2),
        // and an empty list passes an empty sublist.
        val cappedMetrics = metrics.subList(0, minOf(4, metrics.size))
        metricBar.addMetrics(cappedMetrics) { false }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException if any PackageItem other than a MagazineCoverItem is bound
        // here.
        val headerItem = packageItem as MagazineCoverItem
        coverItem = headerItem.coverItem
        val context: Context = itemView.context
        val coverImage = headerItem.image
        // Hides the whole image container when the item suppresses its cover or has no image.
        // Otherwise the image loads asynchronously and falls back to a light gray box on error.
        if (headerItem.suppressCoverImage || coverImage == null) {
            imageContainer.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageLoader.create(context)
                .load(coverImage)
                .loadInto(image)
                .bindTo(itemView)
                .applySchedulers()
                .doOnError { image.setImageResource(R.drawable.light_gray_box) }
                .subscribe(EmptyConsumer())
        }
        title.text = headerItem.title

        ViewUtils.setTextOrGone(subtitle, headerItem.subtitle)

        // Set author info
        val contributors = AttributionTextFormatter.getContributorsList(section, coverItem.item)
        // Uses the section passed to bind with the same formatter the event stream later applies
        // to a changed section, so both paths produce the same kind of text.
        ViewUtils.setTextOrGone(author, TextLinkifier.buildContributorsText(contributors, context))
        val feedItem = coverItem.item
        val cachedProfileMetrics = feedItem.commentary.profileMetrics
        // Cached metrics are shown only when they exist and the item reports that no activity
        // fetch is due at the current time. Otherwise they are fetched by socialActivityId, and
        // nothing is shown when that id is null.
        if (cachedProfileMetrics != null && !feedItem.shouldFetchActivity(System.currentTimeMillis())) {
            showMetrics(cachedProfileMetrics)
        } else {
            feedItem.socialActivityId?.also { socialActivityId ->
                FlipboardManager.get().fetchCommentary(listOf(socialActivityId)) { result ->
                    result.profileMetrics?.also { metrics ->
                        FlipboardManager.get().runFunctionOnMainThread {
                            // The identity check drops the result if this holder was rebound to
                            // another item while the fetch was in flight, so stale metrics never
                            // appear on a recycled view.
                            if (coverItem.item === feedItem) {
                                showMetrics(metrics)
                            }
                        }
                    }
                }
            }
        }
    }
}
