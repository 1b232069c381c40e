/*
 * Inflates and fills the header of a community group section: title, author description,
 * background image and a bar of metrics. bind sets the text and image at once, then filters the
 * sidebar groups off the main thread and adds the metrics of the first group that has any. Tapping
 * the contributors metric opens the members dialog for signed-in users.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.prefs.ViewUtils
import ads.reporting.SectionMembersDialog
import ads2.getFlipboardActivity
import text.RxSequence

class GroupHeaderView(context: Context) : FrameLayout(context) {
    private val titleTextView: TextView by bindView(R.id.community_group_header_title)
    private val subtitleTextView: TextView by bindView(R.id.community_group_header_subtitle)
    private val backgroundImageView: FLMediaView by bindView(R.id.community_group_header_image)
    private val metricBar: MetricBar by bindView(R.id.community_group_header_metric_bar)

    init {
        LayoutInflater.from(context).inflate(R.layout.community_group_header, this)
        // The title is pushed down only on tablets; on phones its top margin is 0.
        val topMargin = if (FlipboardManager.instance.isTablet) resources.getDimensionPixelOffset(R.dimen.item_space_overflow) else 0
        val titleLayoutParams = titleTextView.getLayoutParams() as ViewGroup.MarginLayoutParams
        titleLayoutParams.topMargin = topMargin
        // Selected and unselected text are both white, so selecting a metric does not change its
        // text color.
        metricBar.setSelectedTextColor(ViewUtils.getColor(this.context, R.color.white))
        metricBar.setUnselectedTextColor(ViewUtils.getColor(this.context, R.color.white))
    }

    private fun onMetricClicked(section: Section, metricType: String) {
        // Anonymous users and any metric type other than "contributors" get no action.
        if (!FlipboardManager.instance.user.isAnonymous() && metricType == "contributors") {
            SectionMembersDialog.showMembersDialog(getFlipboardActivity(), section, "layout")
        }
    }

    fun bind(section: Section) {
        ViewUtils.setTextOrHide(titleTextView, section.title)
        ViewUtils.setTextOrHide(subtitleTextView, section.meta.authorDescription)
        // The background image is loaded only when the section has an image URL.
        section.imageUrl?.let {
            ImageLoader.create(context).load(it).into(backgroundImageView)
        }
        RxSequence.observeOnMain(RxSequence.subscribeOnComputation(section.sidebarGroups)
                .map({ sidebarGroups: List<SidebarGroup> -> HeaderSidebarFilter.filter(sidebarGroups) }))
                .doOnNext { sidebarGroups: List<SidebarGroup> ->
                    val groupWithMetrics = sidebarGroups.firstOrNull { sidebarGroup: SidebarGroup -> sidebarGroup.metrics?.isNotEmpty() == true }
                    if (groupWithMetrics != null) {
                        metricBar.addMetrics(groupWithMetrics.metrics) { false }
                    }
                }.subscribe()
        // Set on each bind, replacing the previous listener so taps use the latest section.
        metricBar.setOnMetricClickListener { metricType ->
            onMetricClicked(section, metricType)
        }
    }
}
