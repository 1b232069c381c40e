/*
 * Builds the pages of a flippable section feed, one page per Group. The host hands in groups
 * through setGroups, and the pager then calls instantiateItem for each position. instantiateItem
 * asks the companion factory for a SectionPage, styles the first page, wraps that page with a
 * header or the home-carousel subsections bar, binds its items and adds it to the FlipView. The
 * factory picks the page kind from the group's kind and items, then builds one FeedItemView per
 * item through createItemView, which can call itself for nested views. Items the user hides are
 * collected from user notice events and shown as placeholders on pages built afterwards.
 * destroyItem detaches each page's toolbar back into a shared ViewPool and reports the destroyed
 * group after a post.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import ads2.AppRestarter
import ads2.logNonFatal
import app.community.FollowDiscoveryListHolder
import functions.ErrorConsumer
import cover.SectionCover
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoPlayVideoItemView
import flipboard.gui.section.item.DfpAdItemView
import flipboard.gui.section.item.DiscoveryModuleView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.InflatedItemView
import flipboard.gui.section.item.ItemPostView
import flipboard.gui.section.item.LayoutMode
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MagazineRecCarouselView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostCoverView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.StoryboardSectionItemView
import flipboard.gui.section.item.StoryboardVideoView
import flipboard.gui.section.item.TabletPostItemView
import flipboard.gui.section.item.VenetiaStatusItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.invalidInvite
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserData
import flipboard.space.TopicSpaceController
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.Logger
import invites.InviteService
import rx.bindToLifecycle
import pager.FlipAdapter
import text.ColorUtils
import text.ColorUtils2
import text.ViewPool

/**
 * Flip adapter whose pages mirror the groups list; the listeners and flags are passed unchanged to
 * every page and item view it creates.
 */
class SectionPagerAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: TopicSpaceController.ParcelHolder?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val onClickListener: View.OnClickListener,
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onUpClickListener: View.OnClickListener,
    private val mastheadClickListener: View.OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String,
    private val hasToolbar: Boolean,
    private val followButtonEnabled: Boolean,
    private val launchedFromOtherApp: Boolean,
    private val sectionViewUsageTracker: SectionViewUsageTracker?,
    private val inHomeCarousel: Boolean,
    private val sectionPageDestroyed: (Group) -> Unit
): FlipAdapter() {
    /**
     * Position N in the pager is groups[N]; the list is only ever replaced as a whole by
     * setGroups, never changed in place.
     */
    private var groups: List<Group> = listOf()

    /**
     * Ids of items hidden during this adapter's lifetime; it is read only when a page is built, so
     * pages already on screen keep showing the item until they are recreated.
     */
    private val hiddenItemSet = mutableSetOf<String>()

    init {
        // The subscription is tied to the activity lifecycle; only HiddenItemNotice events count,
        // and a notice whose item has no id adds nothing.
        FlipboardManager.instance.user.noticeEvents.events().bindToLifecycle(activity).subscribe(ErrorConsumer {
            if (it is UserData.HiddenItemNotice) {
                it.item.id?.let { id ->
                    hiddenItemSet.add(id)
                }
            }
        })
    }

    /**
     * Passes the page's group, not the page, to the owner's callback.
     */
    private fun notifySectionPageDestroyed(page: SectionPage) {
        sectionPageDestroyed(page.group)
    }

    /**
     * obj is the view returned by instantiateItem, so the cast holds for both bare pages and
     * FrameLayout wrappers; only a bare SectionPage gets the toolbar and callback handling below.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ViewGroup)
        if (obj is SectionPage) {
            // Cleanup the toolbar
            obj.headerView?.toolbar?.let { toolbar ->
                obj.headerView?.removeView(toolbar)
                // The toolbar goes back into the pool only once it is really detached, so the pool
                // never hands out a view that still sits in another hierarchy; otherwise the case
                // is reported as a non-fatal and the toolbar is dropped.
                if (toolbar.parent == null) {
                    viewPool.recycle(toolbar)
                } else {
                    logNonFatal(IllegalStateException("Toolbar still had a parent"),
                        "Parent was a ${toolbar.parent?.javaClass}")
                }
            }
            // The callback is posted so it runs after the current removal pass has finished, not
            // in the middle of the pager's own update.
            container.post {
                (obj as SectionPage).let(::notifySectionPageDestroyed)
            }
        }
    }

    /**
     * One page per group, so an empty list gives an empty pager.
     */
    override fun getCount(): Int {
        return groups.size
    }

    /**
     * The pager asks this after notifyDataSetChanged to decide which live pages to keep and where;
     * obj may be the page itself or a wrapper whose first child is the page.
     */
    override fun getItemPosition(obj: Any): Int {
        val page = when (obj) {
            is SectionPage -> obj
            is ViewGroup -> obj.getChildAt(0) as? SectionPage
            else -> null
        }
        // Keep the page's position while its group is still present; -2 means the page is gone
        return if (page != null) {
            // Pages follow their group by equality: if groups goes from [A, B, C] to [B, C], the
            // page built for B reports 0 and A's page reports -2. For the carousel wrapper, child
            // 0 is the inner LinearLayout, so the cast yields null and that page reports -2.
            groups.indexOf(page.group).takeIf { it >= 0 } ?: -2
        } else {
            -2
        }
    }

    /**
     * The container must be the FlipView; any other ViewGroup throws on the cast.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val currentViewPager = container as FlipView
        val group = groups[position]
        // The header is hidden when the adapter has no toolbar, the group is empty, every item is
        // of type "mraid", or any item is a full-bleed MRAID ad; createPageForGroup reads this
        // value for hasOpaqueHeader, so it must be set first.
        group.hideHeader = !hasToolbar || group.items.isEmpty() || group.items.all { it.type == "mraid" } ||
                group.items.any { it.isMraidFullBleed() }

        // Only the page kind and its item views are decided here; header, wrapper and binding
        // follow below.
        var page = createPageForGroup(
            activity = activity,
            section = section,
            parentSection = parentSection,
            group = group,
            isHomeCarouselCover = group.pageType === Group.GroupKind.FAVORITE_COVER,
            hiddenItemSet = hiddenItemSet,
            onClickListener = onClickListener,
            onHorizontalPageChange = onHorizontalPageChange,
            sectionViewUsageTracker = sectionViewUsageTracker,
            navFrom = navFrom,
        )

        // The first page's appearance follows the parent section when there is one.
        val section = parentSection ?: section
        // Only the first matching state is applied, so the order sets priority: a header-only
        // section is never also styled as a magazine cover, and so on down the list.
        if (position == 0) {
            when {
                section.isHeaderOnly() -> {
                    page.setHeaderOnlyState()
                }
                section.isMagazine() -> {
                    page.setMagazineCoverPage(true)
                }
                section.isAuthorSection() -> {
                    page.setAuthorPageState()
                }
                section.isPreview() -> {
                    page.setPreviewState()
                }
            }
        }
        // Every page is told whether it is first, not only the pages that matched a state above.
        page.setFirstPageInFeed(position == 0)

        // The subsections bar and masthead appear only on the first page when the feed sits inside
        // the home carousel; every other case uses the normal header path.
        val showSubsectionsBar = inHomeCarousel && position == 0

        // create a wrapper container for the header that's always visible
        val wrapperView = if (showSubsectionsBar) {
            // Topic space header with subsections
            val subsectionsBar = TopicSpaceSubsectionsBar(activity)
            // The bar stays hidden for a null or empty subsection list, though it is still added
            // to the layout.
            subsectionsBar.isSubsectionBarVisible = !subsections.isNullOrEmpty()

            // The FrameLayout stacks its children in add order: first the vertical bar-plus-page
            // column, then the masthead, which is added last and so drawn over it.
            FrameLayout(activity).apply {
                val parent = LinearLayout(activity).apply {
                    // The top padding leaves room for the carousel title bar above the subsections
                    // bar.
                    setPadding(0, resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height), 0, 0)
                    orientation = LinearLayout.VERTICAL
                }
                if (subsections != null) {
                    subsectionsBar.setShowUnderline(false)
                    // The qualified name picks the adapter's own section, because the local
                    // section above may be the parent; the selected subsection is therefore
                    // matched against this section's id.
                    subsectionsBar.setSubsections(subsections, this@SectionPagerAdapter.section.sectionId(), subsectionsBarState) {
                        onSubsectionSelected?.invoke(it)
                    }
                }

                // The bar keeps its natural height at the top of the column.
                parent.addView(subsectionsBar,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
                // Height 0 with weight 1 lets the page take all the space left below the bar.
                parent.addView(page,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    ))
                // The inner column has to be added before the masthead so the masthead ends up on
                // top.
                addView(parent)

                // masthead on top of the page
                val masthead = SectionPageCoverView(activity).apply {
                    // The overlay logo is allowed only when the group's template says so; a null
                    // template counts as false.
                    bindSection(this@SectionPagerAdapter.section, group.template?.allowOverlayLogo == true)
                }

                addView(masthead)
            }
        } else {
            // Here section is the parent when there is one, so a loading first page of a magazine,
            // or of a parent magazine, gets no header at all; every other non-carousel page gets a
            // toolbar header built with the shared viewPool.
            if (section.isMagazine() && position == 0 && group.pageType == Group.GroupKind.LOADING) {
                // no header
            } else {
                // Setup header
                page.updateHeader(
                    mastheadClickListener,
                    onMenuItemClickListener,
                    onUpClickListener,
                    launchedFromOtherApp,
                    followButtonEnabled,
                    viewPool,
                    subsections,
                    subsectionsBarState,
                    onSubsectionSelected,
                )
            }

            // Without the carousel wrapper the page itself is the pager item.
            page
        }

        // Items are bound after the header and wrapper are in place and before the view goes into
        // the pager.
        page.bindItems()
        // The second argument is false only for the carousel wrapper.
        currentViewPager.addPage(wrapperView, !showSubsectionsBar)
        // This returned view is the object the pager later passes to isViewFromObject,
        // getItemPosition and destroyItem.
        return wrapperView
    }

    /**
     * Identity match is enough, because instantiateItem returns the view it added.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * Returns the current list itself, not a copy made here.
     */
    fun getGroups(): List<Group> {
        return groups
    }

    /**
     * No diffing happens here; getItemPosition decides which existing pages survive the change.
     */
    fun setGroups(groups: List<Group>) {
        this.groups = groups
        notifyDataSetChanged()
    }

    /**
     * Shared by updateHeader, which takes toolbars from it, and destroyItem, which returns them;
     * the init block above runs before this initializer but does not use the pool.
     */
    private val viewPool = ViewPool(6)

    /**
     * Named companion so pages and item views can be built without an adapter instance, using only
     * the arguments passed in.
     */
    companion object SectionPageFactory {

        @SuppressLint("InflateParams")
        fun createPageForGroup(
            activity: FlipboardActivity,
            section: Section,
            parentSection: Section?,
            group: Group,
            isHomeCarouselCover: Boolean,
            hiddenItemSet: Set<String>,
            onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit,
            sectionViewUsageTracker: SectionViewUsageTracker?,
            navFrom: String,
        ): SectionPage {
            AppRestarter.trace("SectionViewAdapter.getPageForGroup")

            // An empty section shows the invite page when the section accepts invites and one
            // exists, or when the lookup returns the invalidInvite marker; otherwise it shows the
            // no-content view with its loading state cleared.
            if (group.pageType === Group.GroupKind.NO_CONTENT) {
                val invite = InviteService.instance.getInvite(section.sectionId())
                return if ((section.acceptsInvites() && invite != null) || invite == invalidInvite) {
                    NoContentPageView(activity, invite, section, parentSection, navFrom)
                } else {
                    SectionNoContentView(activity, section, parentSection, navFrom).apply { clearLoading() }
                }
            }
            // Same view as the empty case, but loading is not cleared, so it keeps showing as
            // loading.
            if (group.pageType === Group.GroupKind.LOADING) {
                return SectionNoContentView(activity, section, parentSection, navFrom)
            }
            // An ad group becomes a single full-bleed ad page and returns at once, so the item
            // loop below never runs for it.
            if (group.ad != null) {
                return AdSectionView(activity, group, section, parentSection, navFrom, group.ad.ad).apply {
                    val ad = View.inflate(activity, R.layout.item_ad, null) as AdItemView
                    ad.bindAd(section, group.ad)
                    // this.ad is the AdSectionView's own ad, which was built from group.ad.ad.
                    ad.setVideoInfo(this.ad)
                    addItemViewHolder(ad)
                    fullBleed = true
                }
            }

            val page = SectionPage(activity, group, section, parentSection, sectionViewUsageTracker, navFrom)
            var hasPagedImageViews = false
            // The checks run in order and the first match wins; an empty group also counts as an
            // image page, since all() is true on an empty list. Paged image views are used only on
            // tablets.
            if (group.items.isEmpty() || group.items.all { it.type == "image" }) {
                page.setImagePage(true)
                hasPagedImageViews = FlipboardManager.instance.isTablet()
            } else if (group.items.all { it.type == "video" }) {
                page.setVideoPage(true)
            } else if (group.items.all { it.type == "section" }) {
                page.setSectionTilePage(true)
            } else if (group.items.all { it.type == "audio" }) {
                page.setAudioPage(true)
            }

            // The result decides whether item views use the inverted styling and white or grey
            // selectors.
            val invertedBackground = page.setInvertedBackground(hasPagedImageViews)
            // Orientation is read once per page and used for every area lookup below.
            val isPortrait = FlipboardManager.instance.resources2.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

            // Page-wide latch that lets at most one item on the page autoplay.
            var showedAutoplayAd = false
            for (itemPosition in group.items.indices) {
                val originalItem = group.items[itemPosition]
                var item: FeedItem = originalItem
                var type: String? = item.type
                // An item without a type is reported, then drawn as a status using its first
                // referring item if it has one, or itself otherwise.
                if (type == null) {
                    logNonFatal(
                        IllegalStateException("Unknown item in group"),
                        JsonUtils.toJson(item)
                    )
                    if (Logger.main.isEnabled()) {
                        Log.i(Logger.defaultTag(), "Not sure what kind of item $item is!")
                    }
                    type = "status"
                    item = item.referredByItems?.firstOrNull() ?: item
                }

                // Areas are matched to items by index, so the template must have at least as many
                // areas for this orientation as the group has items, or this throws.
                val area = group.template.getAreas(isPortrait)[itemPosition]
                // full bleed if the template area asks for it
                val fullBleed = isPortrait && area.fullBleedPortrait ||
                        !isPortrait && area.fullBleedLandscape
                // A franchise header rules out full bleed through fullBleedNoFranchise on this
                // page.
                val hasFranchise = group.franchiseMeta != null
                val fullBleedNoFranchise = fullBleed && !hasFranchise
                val hasExcerpt = item.strippedExcerptText.isNullOrEmpty().not()
                val hasTitle = item.title.isNullOrEmpty().not()
                val inflater = LayoutInflater.from(activity)
                var child: FeedItemView? = null
                if (type == "pagebox") {
                    // A pagebox item requires the group to carry its pagebox; without one, page
                    // building fails with this exception.
                    val pagebox = group.pagebox ?: throw IllegalStateException("Missing pagebox in pagebox group")
                    val pageboxHints = pagebox.pageboxHints
                    val isPhone = FlipboardManager.instance.isPhoneMode()

                    val pageboxIds = listOf(
                        "pageboxCreateAccount",
                        "pageboxAddService",
                        "pageboxFindFriends",
                        "pageboxCompleteProfile"
                    )

                    // An unrecognized hint type leaves child null, so nothing is added for this
                    // item.
                    child = when (pageboxHints.type) {
                        "pageboxList" -> {
                            val list = View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList
                            // List pageboxes make the page full bleed on phones and turn it off
                            // elsewhere.
                            page.fullBleed = isPhone
                            list
                        }
                        "pageboxGrid" -> {
                            View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                        }
                        in pageboxIds -> {
                            PageboxItemView(activity)
                        }
                        "pageboxCarousel" -> {
                            val paginatedCarousel =
                                View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel
                            // Carousels are always full bleed and are bound at creation time with
                            // no item.
                            page.fullBleed = true
                            paginatedCarousel.bind(parentSection, section, null)
                            paginatedCarousel
                        }
                        else -> {
                            null
                        }
                    }
                } else {
                    // Display numbers carry across pages: with firstItemDisplayNumber 5, the item
                    // at index 2 gets 7.
                    val positionInSection = group.firstItemDisplayNumber + itemPosition
                    val flags = ItemViewFlags(
                        area = area,
                        inverted = invertedBackground,
                        hasOpaqueHeader = hasFranchise || group.hideHeader,
                        positionInSection = positionInSection,
                        itemsOnPage = group.template.numberOfItems,
                        positionInGroup = itemPosition,
                    )
                    // Posts and native ads are checked through their inline h264 video, so they
                    // can also claim the page's autoplay slot.
                    val videoItemToCheck: FeedItem? = when {
                        item.isVideo() -> item
                        item.isPost() -> item.inlineH264VideoItem
                        item.isNativeAd() -> item.refersTo?.inlineH264VideoItem
                        else -> null
                    }
                    // Only the first h264 video on the page may autoplay
                    val allowAutoplay = videoItemToCheck?.h264URL != null && !showedAutoplayAd
                    // With two h264 videos on a page, the first gets true and latches the flag,
                    // and the second gets false.
                    if (allowAutoplay) {
                        showedAutoplayAd = true
                    }
                    child = createItemView(
                        inflater = inflater,
                        parent = page,
                        section = section,
                        group = group,
                        item = item,
                        isHomeCarouselCover = isHomeCarouselCover,
                        itemViewFlags = flags,
                        allowH264VideoItemAutoPlay = allowAutoplay,
                        needToHide = item.id in hiddenItemSet,
                        onClickListener = onClickListener,
                        onHorizontalPageChange = onHorizontalPageChange,
                        isChildViewHolder = false,
                        sectionViewUsageTracker = sectionViewUsageTracker,
                    )
                    // page.fullBleed is written by each item in turn below, so on a multi-item
                    // page the last item that writes it decides.
                    val isPhone = FlipboardManager.instance.isPhoneMode()
                    // Set the layout flags
                    if (item.captionItem != null || item.isStoryboardSection()) {
                        page.fullBleed = false
                    } else {
                        // Image items, and posts that are only an image with no excerpt or title,
                        // can go full bleed on phones when the image suits the area's size.
                        if (type == "image" || (type == "post" && !hasExcerpt && !hasTitle && item.availableImage != null)) {
                            if (!FlipboardManager.instance.isTablet() && ImageItemViewPhone.canFullBleed(
                                    item,
                                    area.getWidth(isPortrait),
                                    area.getHeight(isPortrait)
                                )
                            ) {
                                if (fullBleedNoFranchise) {
                                    page.fullBleed = true
                                }
                            }
                        } else if (type == "post" || type == "promotedAction") {
                            // No full bleed for numbered posts
                            if (!section.sectionMeta().numbered) {
                                // A single-area page holding a post of 12 or more images counts as
                                // a gallery and never becomes full bleed here.
                                val hasGallery = item.imageCount >= 12 && group.template.areas.size == 1
                                val hasCaption = item.captionItem != null
                                if (!hasGallery && fullBleedNoFranchise && item.canShowFullBleedImage(
                                        area.getWidth(isPortrait),
                                        area.getHeight(isPortrait)
                                    ) && !hasCaption
                                ) {
                                    page.fullBleed = true
                                }
                            }
                        } else if (item.isAlbum()) {
                            // An album fills the page with full margins only when it is the
                            // group's only item and has sub-items.
                            if (item.items?.isNotEmpty() == true && itemPosition == 0 && group.items.size == 1) {
                                page.fullMargin = true
                            }
                        } else if (type == "audio") {
                            // Full bleed audio only on phones
                            if (!FlipboardManager.instance.isTablet()) {
                                if (fullBleedNoFranchise) {
                                    page.fullBleed = true
                                }
                            }
                        } else if (type == "section") {
                            // Section tiles can be full bleed only on phones; on other devices
                            // this item turns it off.
                            if (isPhone) {
                                page.fullBleed = fullBleedNoFranchise
                            } else {
                                page.fullBleed = false
                            }
                        } else if (item.isSectionCover()) {
                            page.hideTitle()
                        } else if (item.isMraidFullBleed()) {
                            // A full-bleed MRAID ad inverts the page and hides its title, whatever
                            // the franchise state.
                            page.setInvertedBackground(true)
                            page.fullBleed = fullBleedNoFranchise
                            page.hideTitle()
                        } else if (item.isVideoAd()) {
                            if (group.template.numberOfItems == 1) {
                                // Only a one-item template takes the ad's background color for the
                                // header.
                                page.setHeaderBackground(ColorUtils2.parseColor(item.backgroundColor))
                            }
                        } else if (item.isStoryBoard()) {
                            page.alwaysHideSeperator = true
                        } else if (item.isMraidAd()) {
                            // A lone MRAID ad takes over the page; shared with other items, it
                            // switches to its light background.
                            if (flags.itemsOnPage == 1) {
                                page.fullBleed = true
                                page.setInvertedBackground(true)
                            } else {
                                (child as? MraidAdItemView)?.setLightBackground(true)
                            }
                        }
                    }
                }
                // Check to see if the section wants to omit the item from view
                if (child != null && section.shouldHideItem(item)) {
                    // A child the section wants hidden is swapped for the flagged placeholder
                    // after the page flags above were applied; null children stay skipped.
                    child = InflatedItemView(activity, page, R.layout.flagged_item)
                }
                // Add the item if it exists.
                child?.let {
                    // Always set the click listener
                    it.view.setOnClickListener(onClickListener)
                    // Every added view gets the shared click listener, including placeholders.
                    page.addItemViewHolder(it)
                }
            }

            return page
        }

        /**
         * Creates the [FeedItemView] for a single item.
         */
        fun createItemView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            section: Section,
            group: Group?,
            item: FeedItem,
            isHomeCarouselCover: Boolean,
            itemViewFlags: ItemViewFlags,
            allowH264VideoItemAutoPlay: Boolean,
            needToHide: Boolean,
            onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit = { },
            isChildViewHolder: Boolean,
            sectionViewUsageTracker: SectionViewUsageTracker?,
        ): FeedItemView {
            // Picks the view from the first matching branch in order, so placing a new branch
            // changes which items reach the later ones. Round-up and activity items call this
            // method again for their inner view, and the method never returns null: unknown cases
            // fall back to the flagged placeholder.
            val isPortrait = FlipboardManager.instance.resources2.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // An opaque header turns full bleed off even when the area asks for it.
            val fullBleed = ((isPortrait && itemViewFlags.area.fullBleedPortrait) || (!isPortrait && itemViewFlags.area.fullBleedLandscape))
                    && !itemViewFlags.hasOpaqueHeader
            // Compares the area's on-screen pixel size: on a 1080x1920 screen, an area 1.0 wide
            // and 0.5 high gives 1080 / 960 = 1.125, which is not wide.
            val isWide = ColorUtils.screenWidth() * itemViewFlags.area.getWidth(isPortrait) / (ColorUtils.screenHeight() * itemViewFlags.area.getHeight(isPortrait)) > 1.25

            // Items the user hid get the flagged placeholder with the hidden-item text instead of
            // their real view.
            val child = if (needToHide) {
                InflatedItemView(inflater.context, parent, R.layout.flagged_item).apply {
                    (view.findViewById<View>(R.id.removed_text) as FLTextIntf)
                        .setText(inflater.context.resources.getString(R.string.hidden_item_text_hidden))
                }
            } else {
                when {
                    item.groupType == "recommendedTopics" -> {
                        FollowDiscoveryListHolder(inflater.context, parent).apply {
                            setListener(sectionViewUsageTracker)
                        }
                    }
                    item.groupType == "recommendedMagazines" -> {
                        MagazineRecCarouselView(inflater.context).apply {
                            this.sectionViewUsageTracker = sectionViewUsageTracker
                        }
                    }
                    // The chosen style is written back onto the item; GRID needs an internal
                    // build, a one-item template and at least 4 sub-items, and every other case
                    // gets CAROUSEL.
                    item.isDiscoMod() -> {
                        item.discoModStyle =
                            if (FlipboardManager.instance.isInternalBuild() && group?.template?.numberOfItems == 1 && (item.items?.size ?: 0) >= 4) {
                                LayoutMode.GRID
                            } else {
                                LayoutMode.CAROUSEL
                            }
                        DiscoveryModuleView(
                            inflater.context,
                            parent,
                            sectionViewUsageTracker,
                            group?.template,
                            item.discoModStyle,
                        )
                    }
                    item.isStoryBoard() -> {
                        StoryboardItemView(inflater.context).apply {
                            this.sectionViewUsageTracker = sectionViewUsageTracker
                            setViewFlags(itemViewFlags)
                            setListeners(onClickListener, onHorizontalPageChange)
                        }
                    }
                    // Nested round-up view
                    FlipboardManager.instance.isPhoneMode() && group != null && group.items?.size == 1 && !isChildViewHolder && item.isRoundUp() && !isHomeCarouselCover -> {
                        RoundUpItemView(inflater.context).apply {
                            this.sectionViewUsageTracker = sectionViewUsageTracker
                            this.tag = item
                            val nestedView = createItemView(
                                inflater = inflater,
                                parent = this,
                                section = section,
                                group = group,
                                item = item,
                                isHomeCarouselCover = isHomeCarouselCover,
                                itemViewFlags = itemViewFlags,
                                allowH264VideoItemAutoPlay = false,
                                needToHide = false,
                                onClickListener = onClickListener,
                                onHorizontalPageChange = onHorizontalPageChange,
                                isChildViewHolder = true,
                                sectionViewUsageTracker = sectionViewUsageTracker,
                            )
                            this.setChildView(nestedView)
                            // The nested view is bound here right away, with no group.
                            nestedView.bind(null, section, item)
                        }
                    }
                    item.isStatus() -> {
                        // Venetia notes are used only when the config enables them and the status
                        // is not from a third-party service.
                        if (ConfigLoader.config.enableVenetiaNotes && !item.isFromThirdPartyService()) {
                            VenetiaStatusItemView(inflater.context)
                        } else {
                            inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
                        }
                    }
                    // Video items are tried in order: the video template first, then non-YouTube
                    // customizer videos, then h264 videos with a poster; any other video falls
                    // through to the post branch below.
                    item.isVideo() && group?.template == PageTemplates.videoTemplate -> VideoItemView(
                        inflater.context
                    ).apply {
                        view.tag = item
                    }
                    item.isVideo() && item.videoService != "youtube" && item.customizerVideoUrl != null -> {
                        StoryboardVideoView(inflater.context)
                    }
                    item.isVideo() && item.h264URL != null && item.posterImage != null -> {
                        AutoPlayVideoItemView(inflater.context).apply {
                            this.sectionViewUsageTracker = sectionViewUsageTracker
                            allowAutoPlay = allowH264VideoItemAutoPlay
                            tag = item
                        }
                    }
                    item.isImage() -> {
                        if (FlipboardManager.instance.isTablet()) {
                            (inflater.inflate(R.layout.item_image_tablet, parent, false) as ImageItemViewTablet).apply {
                                findViewById<View>(R.id.attribution).tag = item
                            }
                        } else {
                            (inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone).apply {
                                setInverted(itemViewFlags.inverted)
                                setIsFullBleed(ImageItemViewPhone.canFullBleed(
                                    item,
                                    itemViewFlags.area.getWidth(isPortrait),
                                    itemViewFlags.area.getHeight(isPortrait)
                                ) && fullBleed)
                            }
                        }
                    }
                    // A promoted storyboard gets its own view only on phones with the promoted
                    // template; otherwise null leads to the placeholder.
                    item.isPromoted() && item.refersTo?.isStoryboardSection() == true -> {
                        if (FlipboardManager.instance.isPhoneMode() && group?.template == PageTemplates.promotedStoryboardTemplate) {
                            StoryboardSectionItemView(inflater.context).apply {
                                view.tag = item.refersTo ?: item
                            }
                        } else {
                            null
                        }
                    }
                    item.isStoryboardSection() -> {
                        // On phone covers the first item in the group becomes the hero and later
                        // items become cover tiles.
                        if (FlipboardManager.instance.isPhoneMode() && (isHomeCarouselCover || group?.template == PageTemplates.coverTemplate)) {
                            if (itemViewFlags.positionInGroup == 0) {
                                HeroItemView(inflater.context).apply {
                                    this.homeCarouselCover = group?.pageType == Group.GroupKind.FAVORITE_COVER
                                    view.tag = item
                                }
                            } else {
                                StoryboardCoverItemView(inflater.context).apply {
                                    view.tag = item
                                }
                            }
                        } else {
                            StoryboardSectionItemView(inflater.context).apply {
                                view.tag = item
                            }
                        }
                    }
                    item.isPost() || item.isVideo() ||
                            item.isPromotedAction() -> {
                        // Both cover cases build the same view; the first matches the cover
                        // template, the second any home-carousel cover group.
                        if (FlipboardManager.instance.isPhoneMode() && group?.template == PageTemplates.coverTemplate) {
                            PostCoverView(inflater.context).apply {
                                allowAutoPlay = allowH264VideoItemAutoPlay
                                setHomeCarouselCover(group?.pageType == Group.GroupKind.FAVORITE_COVER)
                                view.tag = item
                            }
                        } else if (FlipboardManager.instance.isPhoneMode() && group != null && isHomeCarouselCover) {
                            PostCoverView(inflater.context).apply {
                                allowAutoPlay = allowH264VideoItemAutoPlay
                                setHomeCarouselCover(group.pageType == Group.GroupKind.FAVORITE_COVER)
                                view.tag = item
                            }
                        } else {
                            // Numbered sections show the item's display number from
                            // positionInSection.
                            if (section.sectionMeta().numbered) {
                                (inflater.inflate(
                                    R.layout.item_post_enumerated,
                                    parent,
                                    false
                                ) as PostItemEnumeratedView).apply {
                                    number = itemViewFlags.positionInSection
                                    view.tag = item
                                }
                            } else {
                                // In a preview section the first item overall is kept from full
                                // bleed.
                                val isSingleFirst = section.isPreview() && itemViewFlags.positionInSection == 1
                                val fullBleedImage = fullBleed && item.canShowFullBleedImage(
                                    itemViewFlags.area.getWidth(isPortrait),
                                    itemViewFlags.area.getHeight(isPortrait)
                                ) && !isSingleFirst
                                if (FlipboardManager.instance.isPhoneMode()) {
                                    ItemPostView(inflater.context).apply {
                                        allowAutoPlay = allowH264VideoItemAutoPlay
                                        // Same gallery rule as the page factory, counted by items
                                        // on the page instead of template areas.
                                        val galleryPost = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                                        // Full bleed is possible only for an area at the top edge
                                        // and full width, on a page with 1 or at least 3 items; a
                                        // two-item page never qualifies.
                                        setCanFullBleed(
                                            itemViewFlags.area.getY(isPortrait) == 0.0f &&
                                                    itemViewFlags.area.getWidth(isPortrait) == 1.0f &&
                                                    !isSingleFirst &&
                                                    (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))
                                        if (!galleryPost && fullBleedImage) {
                                            setMustFullBleed(true)
                                        }
                                        setIsGalleryPost(galleryPost)
                                        canShowTopicTag = itemViewFlags.itemsOnPage <= 1 // Only do on one-up module
                                    }
                                } else {
                                    TabletPostItemView(inflater.context).apply {
                                        // On tablets full bleed follows the area and image checks
                                        // alone, and the one-up layout is used only for
                                        // single-item pages.
                                        mustFullBleed = fullBleedImage
                                        oneUp = itemViewFlags.itemsOnPage == 1
                                    }
                                }.apply {
                                    view.tag = item
                                }
                            }
                        }
                    }
                    item.isAlbum() -> {
                        // An album without sub-items gets no view, so it ends as the placeholder.
                        if (item.items?.isNotEmpty() == true) {
                            (inflater.inflate(R.layout.item_album, parent, false) as AlbumItemView).apply {
                                findViewById<View>(R.id.attribution).tag = item
                            }
                        } else {
                            null
                        }
                    }
                    item.isAudio() -> {
                        (if (isWide) {
                            // Wide areas use the landscape audio layout; others use the core
                            // layout.
                            inflater.inflate(R.layout.audio_item_land, parent, false) as AudioView
                        } else {
                            inflater.inflate(R.layout.audio_item_core, parent, false) as AudioView
                        }).apply {
                            setFullBleedIntoHeader(fullBleed)
                            tag = item
                        }
                    }
                    item.isType("list") ->
                        inflater.inflate(R.layout.item_list_tablet, parent, false) as ListItemView
                    item.isSection() -> {
                        (if (isWide) {
                            // The same width test picks the landscape or core section-link layout.
                            inflater.inflate(R.layout.section_link_item_land, parent, false) as SectionLinkItemView
                        } else {
                            inflater.inflate(R.layout.section_link_item_core, parent, false) as SectionLinkItemView
                        }).apply {
                            setIsFullBleed(fullBleed)
                            view.tag = item
                        }
                    }
                    item.isSectionCover() -> {
                        SectionCover(inflater.context).apply {
                            view.tag = item
                        }
                    }
                    item.isActivityItem() -> {
                        (inflater.inflate(
                            R.layout.item_activity,
                            parent,
                            false
                        ) as ActivityItemView).apply {
                            // ItemViewFlags is a shared object, so this also changes the caller's
                            // instance; the nested call then sees an opaque header and its full
                            // bleed comes out false.
                            itemViewFlags.hasOpaqueHeader = true
                            val nestedView = createItemView(
                                inflater = inflater,
                                parent = this,
                                section = section,
                                group = group,
                                item = item.refersTo!!,
                                isHomeCarouselCover = isHomeCarouselCover,
                                itemViewFlags = itemViewFlags,
                                // Don't autoplay
                                allowH264VideoItemAutoPlay = false,
                                needToHide = false,
                                onClickListener = onClickListener,
                                onHorizontalPageChange = onHorizontalPageChange,
                                isChildViewHolder = true,
                                sectionViewUsageTracker = sectionViewUsageTracker,
                            )
                            childView = nestedView
                            view.tag = item.refersTo
                            nestedView.view.tag = item.refersTo
                        }
                    }
                    // Native ads of the magazine subtype skip this branch and end up with no view,
                    // which becomes the placeholder.
                    item.isNativeAd() && item.flintAd?.sub_type != "magazine" -> {
                        NativeAdItemView(
                            inflater.context,
                            item.dfpUnifiedNativeAd != null
                        )
                    }
                    // The MRAID ad view already exists on the item's ad holder and is reused, so
                    // it is detached first; a view can only have one parent. A missing ad view
                    // throws.
                    item.isMraidAd() -> {
                        (item.adHolder?.adView!! as MraidAdItemView).apply {
                            // Detach from any previous parent
                            ((view.parent) as? ViewGroup)?.removeView(view)
                        }
                    }
                    item.isMraidAdx() -> {
                        (item.adHolder?.adView!! as DfpAdItemView).apply {
                            // Marks the reused DFP ad view as being shown inside the flip pager.
                            isFlipping = true
                            // Detach from any previous parent
                            ((view.parent) as? ViewGroup)?.removeView(view)
                        }
                    }
                    item.isRateMe() -> {
                        inflater.inflate(R.layout.item_rate_me, parent, false) as RateMeItemView
                    }
                    item.isVideoAd() -> {
                        (inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView).apply {
                            // Ads that share a page with other items are blended into it.
                            if (itemViewFlags.itemsOnPage > 1) {
                                setBlend(true)
                            }
                        }
                    }
                    else -> {
                        null
                    }
                }
            }

            return if (child != null) {
                // Inverted pages get the white selector and others the grey one; the placeholder
                // below gets neither.
                if (itemViewFlags.inverted) {
                    child.view.setBackgroundResource(R.drawable.rich_item_white_selector)
                } else {
                    child.view.setBackgroundResource(R.drawable.rich_item_grey_selector)
                }

                child
            } else {
                val unknown = InflatedItemView(inflater.context, parent, R.layout.flagged_item)
                unknown
            }
        }
    }

    /**
     * Layout facts about one item slot, built per item by the page factory; hasOpaqueHeader is
     * mutable because createItemView sets it for activity items.
     */
    data class ItemViewFlags(
        val area: SectionPageTemplate.Area,
        val inverted: Boolean,
        var hasOpaqueHeader: Boolean,
        val positionInSection: Int,
        val itemsOnPage: Int,
        val positionInGroup: Int,
    )
}
