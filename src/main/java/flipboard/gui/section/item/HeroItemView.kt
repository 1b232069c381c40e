/*
 * Hero card for a storyboard item: it inflates a fixed layout into itself once, caches the child
 * views and fills them on each bind. bind sets the tile image, title, curator name with an
 * optional verified mark, the avatar and a fixed type label. It also wires three click paths: the
 * section actions button opens a menu chosen by section kind, the publisher area launches the
 * item's section link, and the overflow button opens item actions. homeCarouselCover must be set
 * before bind for the actions button to show.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.OverflowMenu
import flipboard.gui.section.ActionBarAnchor
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavParams
import flipboard.io.SectionActionsApi
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import ads.reporting.MagazineHelper
import ads.reporting.SectionBoardActions
import ads2.SectionLinkBuilder
import ads2.getFlipboardActivity
import app.prefs.ViewUtils
import flipboard.gui.board.BoardCustomizePresenter
import observers.EmptyConsumer

internal class HeroItemView(context: Context) : ConstraintLayout(context), FeedItemView {
    private lateinit var feedItem: FeedItem
    override fun getItem(): FeedItem = feedItem
    var homeCarouselCover = false
    private val heroView: View
    private val heroImage: FLMediaView
    private val sectionActionsButton: ImageView
    /**
     * Background the layout gave the actions button, captured in init so the caret style can
     * restore it after an earlier bind applied the personalize background.
     */
    private val sectionActionsBackground: Drawable?
    private val titleText: TextView
    private val headerDetailContainer: View
    private val typeText: TextView
    private val publisherDetailContainer: View
    private val publisherAvatar: FLMediaView
    private val curatorNameText: TextView
    private val overflowButton: View
    override fun getView(): HeroItemView = this

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun bind(parent: Section?, post: Section?, item: FeedItem?) {
        // A null post or item leaves the view as it was; if no bind has succeeded yet, getItem
        // throws because feedItem is still unset.
        if (post == null || item == null) {
            return
        }
        feedItem = item
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            heroImage.visibility = VISIBLE
            ImageLoader.create(context).load(tileImage).into(heroImage)
        } else {
            heroImage.visibility = GONE
        }
        sectionActionsButton.let {
            // Menu choices use the parent section when one is given, otherwise the post. The
            // button shows only on a home carousel cover whose section is editable, a dynamic feed
            // or followed by the user.
            val parentSection = parent ?: post
            if (homeCarouselCover && (parentSection.isEditable() || parentSection.meta.dynamicFeed || FlipboardManager.instance.user.isFollowing(
                    parentSection
                ))
            ) {
                it.setVisibility(VISIBLE)
                // && binds tighter than ||, so a board or topic gets the personalize icon even
                // when it is a profile; the profile check applies only to communities.
                if (parentSection.isBoard() || parentSection.isTopic() || parentSection.isCommunity() && !parentSection.isProfile()) {
                    it.setImageResource(R.drawable.ic_personalize)
                    it.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
                } else {
                    it.setImageResource(R.drawable.ic_caret)
                    it.background = sectionActionsBackground
                }
                it.setOnClickListener(View.OnClickListener { view: View? ->
                    openSectionMenu(
                        parentSection,
                        it,
                        view
                    )
                })
            } else {
                it.setVisibility(GONE)
            }
        }
        titleText.text = item.title
        val sectionLink = SectionLinkBuilder.buildSectionLink(item)
        // A resource id of zero means no drawable, so unverified items get no end drawable. The
        // call sets all four sides, which clears a checkmark left over from an earlier bind.
        val drawableRes =
            if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        curatorNameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableRes, 0)
        ViewUtils.bindText(
            curatorNameText,
            item.authorDisplayName
        )
        val authorImage = item.authorImage
        if (authorImage != null) {
            publisherAvatar.visibility = VISIBLE
            ImageLoader.create(context).asAvatar().load(authorImage).into(publisherAvatar)
        } else {
            publisherAvatar.visibility = GONE
        }
        ViewUtils.bindText(
            typeText,
            getContext().getText(R.string.profile_metric_packages_singular)
        )
        // sectionLink is built once per bind and captured here; a null link makes the click do
        // nothing.
        publisherDetailContainer.setOnClickListener(OnClickListener { v: View? ->
            openSectionLink(
                sectionLink,
                this@HeroItemView,
                v
            )
        })
        overflowButton.setOnClickListener(OnClickListener { view: View? ->
            openSectionItemOptions(
                this@HeroItemView,
                post,
                item,
                view
            )
        })
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    /**
     * Branches are checked in order, so a magazine that is also a profile gets the magazine menu.
     * When getMagazine returns null, nothing is shown, and a section matching no branch also shows
     * nothing.
     */
    private fun openSectionMenu(section: Section, anchor: ImageView, clickedView: View?) {
        if (section.isMagazine()) {
            FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget)
                ?.let {
                    MagazineHelper.showMagazineMenu(
                        anchor.getFlipboardActivity(),
                        section,
                        it,
                        UsageEvent.MethodEventData.overflow_menu,
                        "home_carousel"
                    )
                }
        } else if (section.isProfile()) {
            SectionBoardActions.showSectionOptions(
                anchor.getFlipboardActivity(),
                section,
                UsageEvent.MethodEventData.cover,
                "home_carousel"
            )
        } else if (section.isBoard() || section.isTopic() || section.isCommunity()) {
            BoardCustomizePresenter.show(
                anchor.getFlipboardActivity(), section,
                UsageEvent.MethodEventData.cover, "home_carousel"
            )
        } else if (section.meta.dynamicFeed) {
            // clickedView is the view handed to the click listener wired in bind, so the !! holds
            // for that path.
            val menu = OverflowMenu(anchor.context, clickedView!!)
            menu.addItemById(R.string.hide_permanently) { hideSectionPermanently(section) }
            menu.show()
        }
    }

    private fun hideSectionPermanently(section: Section) {
        // The result goes to an EmptyConsumer; this view does not update itself after the request.
        SectionActionsApi.hideSection(section).subscribe(EmptyConsumer())
    }

    private fun openSectionLink(sectionLink: ValidSectionLink?, item: HeroItemView, v: View?) {
        if (sectionLink != null) {
            SectionLauncher.LauncherFactory.fromLink(sectionLink)
                .launch(item.context, "sectionLink")
        }
    }

    private fun openSectionItemOptions(
        item: HeroItemView,
        section: Section,
        feedItem: FeedItem,
        v: View?
    ) {
        // Uses "layout" as the navigation origin and this hero view as the anchor for the item's
        // action bar.
        FeedActionsHandler.openFeedSection(
            SectionNavParams(item.getFlipboardActivity(), section, "layout"),
            ActionBarAnchor.ItemActionBarAnchor(feedItem, item.view, true, true, true)
        )
    }

    init {
        // With this as root, inflate attaches the layout's children to this view and returns it,
        // so heroView is this view and every lookup below searches its subtree.
        heroView = LayoutInflater.from(context).inflate(R.layout.storyboard_hero_item_view, this)
        heroImage = heroView.findViewById(R.id.storyboard_hero_item_image)
        sectionActionsButton = heroView.findViewById(R.id.storyboard_hero_item_section_actions)
        sectionActionsBackground = sectionActionsButton.background
        titleText = heroView.findViewById(R.id.storyboard_hero_item_title)
        headerDetailContainer = heroView.findViewById(R.id.storyboard_hero_item_header_detail_container)
        // typeText and the publisher fields are looked up inside their containers, so their ids
        // need only be unique within those containers.
        typeText = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)
        publisherDetailContainer =
            heroView.findViewById(R.id.storyboard_hero_item_publisher_detail_container)
        publisherAvatar = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
        curatorNameText = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)
        overflowButton = heroView.findViewById(R.id.storyboard_hero_item_action_bar_overflow)
    }
}
