/*
 * Renders a feed item that links to another section: tile image, title, optional byline and
 * description, a follow button, an action bar and a pinned tag. `bind` fills these from the item
 * and resolves the linked section through the user's `getSectionByLink`. It copies any ad metrics
 * onto that section and then hands it to the follow button. `onFinishInflate` configures the
 * follow button once. `onAttachedToWindow` subscribes to live pinned state, which requires `bind`
 * to have set the lateinit `section` and `item` first. `setTopOffset` and `setIsFullBleed` both
 * write the content container's top padding, so the later call wins.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import text.StringFormatter

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FeedItemView {
    override fun getView(): View = this
    /**
     * Renames the generated getter so it does not clash with the `getItem()` override below on the
     * JVM.
     */
    @get:JvmName("boundItem")
    lateinit var item: FeedItem
        private set
    override fun getItem(): FeedItem = item

    private val image: FLMediaView by bindView(R.id.section_link_image)
    private val name: FLTextView by bindView(R.id.section_link_name)
    private val author: FLTextView by bindView(R.id.section_link_author)
    private val description: FLTextView by bindView(R.id.section_link_description)
    private val followButton: FollowButton by bindView(R.id.follow_button)
    private val itemActionBar: ItemActionBar by bindView(R.id.item_action_bar)
    private val contentContainer: ViewGroup by bindView(R.id.section_link_content)
    private val pinnedTagView: PinnedItemTag by bindView(R.id.section_link_pinned_tag)

    private lateinit var section: Section

    /**
     * Applies the offset as top padding on the content container and reports true.
     */
    override fun setTopOffset(offset: Int): Boolean {
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        ImageLoader.create(context).image(item.section?.tileImage).into(image)
        name.text = item.title
        if (item.authorDisplayName != null) {
            // The author name is inserted into the byline template; with no author the view is
            // GONE and takes no space.
            author.text = StringFormatter.format(resources.getString(R.string.toc_magazine_byline), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        val sectionLink = item.detailSectionLink
        val sectionDescription = item.section?.description
        if (sectionDescription != null) {
            description.text = sectionDescription
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }

        followButton.setCentered(true)
        followButton.setInverted(true)
        // The follow button acts on the section the link points to, not the section this item is
        // shown in.
        val sectionLinkSection = FlipboardManager.instance.user.getSectionByLink(sectionLink)

        val ad = item.flintAd
        if (ad != null) {
            // Only items carrying an ad pass its metric values to the linked section.
            sectionLinkSection.setReferringAdMetricValues(ad.metricValues)
        }

        followButton.setSection(sectionLinkSection)
        followButton.ad = ad
        // The feed id comes from the hosting section.
        followButton.setFeedId(section.feedId)

        itemActionBar.bind(section, item, this)
        itemActionBar.setInverted(true)

        // Sets initial pinned visibility from the item; the subscription in `onAttachedToWindow`
        // can later change it.
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE
    }

    override fun isCollapsible(): Boolean = true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Each emitted pinned state updates the tag's visibility, overriding the value set in
        // `bind`.
        section.isPinned(this, item.id).subscribe { pinnedTagView.visibility = if (it) View.VISIBLE else View.GONE }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        // Hidden users never see the follow button.
        followButton.visibility = if (FlipboardManager.instance.user.isHidden) View.GONE else View.VISIBLE
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        // The padding equals the action bar height only for full bleed in phone mode, otherwise 0;
        // for example, full bleed on a tablet gives 0.
        val fullBleedActionBarOffset = if (fullBleed && FlipboardManager.instance.isPhoneMode) resources.getDimensionPixelSize(R.dimen.action_bar_height) else 0
        contentContainer.setPadding(0, fullBleedActionBarOffset, 0, 0)
    }
}
