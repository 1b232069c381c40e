/*
 * Wraps an inflated discovery-module layout and forwards feed-item calls to the
 * BaseSectionItemView found inside it. The constructor picks the layout from the display style
 * and, for carousels, the page template. It inflates that layout without attaching it to parent,
 * then hands the usage tracker to the inner view. getView returns the inflated root, while
 * getItem, bind and acceptsActive delegate to the inner view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.section.PageTemplates
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section
import activation.ActivationListener

internal class DiscoveryModuleView(
    context: Context,
    parent: ViewGroup?,
    sectionViewUsageTracker: SectionViewUsageTracker?,
    pageTemplate: SectionPageTemplate?,
    discoveryModuleDisplayStyle: LayoutMode
) : FeedItemView, ActivationListener {
    private val rootView: View
    private val sectionItemView: BaseSectionItemView
    override fun getItem(): FeedItem = sectionItemView.item
    override fun getView(): View = rootView

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun acceptsActive(active: Boolean): Boolean {
        return sectionItemView.acceptsActive(active)
    }

    override fun bind(parent: Section?, post: Section, item: FeedItem) {
        sectionItemView.bind(parent, post, item)
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    init {
        // The when is used as an expression and covers every LayoutMode, so rootView and
        // sectionItemView are both assigned before init ends. A new LayoutMode value needs its own
        // branch here.
        sectionItemView =  when (discoveryModuleDisplayStyle) {
            LayoutMode.CAROUSEL -> {
                // Only the exact square template gets the square carousel layout; any other
                // template, including null, gets the tall large layout.
                val discoModLayout: Int =
                    if (pageTemplate == PageTemplates.squareTemplate()) R.layout.standard_square_aspect_disco_mod_carousel else R.layout.tall_large_aspect_disco_mod_carousel
                rootView = LayoutInflater.from(context).inflate(
                    discoModLayout,
                    parent, false
                )
                // The !! throws if the inflated layout has no discovery_module_view of this type,
                // so every layout chosen here must contain one.
                rootView.findViewById<BaseSectionItemView>(R.id.discovery_module_view)!!
            }
            LayoutMode.GRID -> {
                rootView = LayoutInflater.from(context).inflate(
                    R.layout.standard_square_aspect_disco_mod_grid,
                    parent, false
                )
                rootView.findViewById<BaseSectionItemView>(R.id.discovery_module_view)!!
            }
        }
        sectionItemView.sectionViewUsageTracker = sectionViewUsageTracker
    }
}
