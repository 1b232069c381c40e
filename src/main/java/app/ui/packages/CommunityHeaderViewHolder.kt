/*
 * Renders a community magazine's header from its section: a background image, the title, the
 * author description and a metric bar built from the section's sidebar groups. The constructor
 * sets the metric bar's colors and click handling once, and bind refills the views for each
 * section. Metrics arrive asynchronously. Sidebar groups load on an IO thread and pass through
 * SidebarGroupFilter. The first group with metrics then fills the bar on the main thread.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ads2.ActionHandler
import app.prefs.getColorFromRes
import app.prefs.setTextOrHide
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import observers.EmptyConsumer
import text.observeOnMain
import text.subscribeOnIo

/**
 * Community magazine header that displays title, description, and metrics.
 */
class CommunityHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_community, parent, false)),
    ActivePageRecyclerViewWrapper.FloatingViewHolder {

    private val backgroundImage: FLMediaView = itemView.findViewById(R.id.feed_header_community_background_image)
    private val title: TextView = itemView.findViewById(R.id.feed_header_community_title)
    private val subtitle: TextView = itemView.findViewById(R.id.feed_header_community_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_community_metric_bar)

    init {
        // Selected and unselected metric text are both white, so selecting a metric does not
        // change its text color.
        metricBar.setSelectedTextColor(itemView.context.getColorFromRes(R.color.white))
        metricBar.setUnselectedTextColor(itemView.context.getColorFromRes(R.color.white))
        metricBar.setOnMetricClickListener { onMetricSelected(it) }
    }

    private fun onMetricSelected(metricType: String) {
        // Only a signed-in user tapping the contributors metric opens layout settings; any other
        // metric, and any tap by an anonymous user, does nothing.
        if (!FlipboardManager.instance.user.isAnonymous && metricType == "contributors") {
            actionHandler.openLayoutSettings()
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val imageUrl = section.imageUrl
        // With no image URL the media view is cleared, so a recycled holder does not keep the
        // previous section's background.
        if (imageUrl != null) {
            ImageLoader.create(itemView.context).loadUrl(imageUrl).into(backgroundImage)
        } else {
            backgroundImage.clear()
        }

        title.text = section.title
        subtitle.setTextOrHide(section.meta.authorDescription)

        // The chain ends in an empty consumer, so its only effect is the doOnNext step that fills
        // the metric bar.
        section.sidebarGroupsObservable.subscribeOnIo()
            .map(SidebarGroupFilter)
            .observeOnMain()
            .doOnNext { sidebarGroups ->
                val sidebarItemWithMetrics = sidebarGroups.firstOrNull { authorGroup ->
                    authorGroup.metrics != null && authorGroup.metrics.isNotEmpty()
                }
                // Groups with null or empty metrics are skipped; if no group qualifies, the bar is
                // left as it was.
                sidebarItemWithMetrics?.metrics?.let { metrics ->
                    // no metric is shown as selected
                    metricBar.addMetrics(metrics) { false }
                }
            }
            .subscribe(EmptyConsumer())
    }
}
