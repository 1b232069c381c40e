/*
 * Lays out one page of feed items in a ViewGroup, placing each item view in a fractional area
 * taken from the group's page template, with an optional header and a divider/background view
 * behind them. Callers add item views with addItemViewHolder until the template is full, then call
 * bindItems to fill and pad them, and updateHeader to build the header and toolbar. Measuring runs
 * twice when several image-right post views share a page, so their images get one common width.
 * Activation and visibility callbacks report viewed items, ad metrics and open-measurement
 * sessions. While attached, user events swap hidden items for flagged placeholder views and
 * restore them when their source is unmuted.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import ads.AdController
import ads.NativeAd
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.FlippingPage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.InflatedItemView
import flipboard.gui.section.item.PageboxItem
import flipboard.gui.section.item.ItemPostView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.UserData
import flipboard.space.TopicSpaceController
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.Logger
import java.util.concurrent.atomic.AtomicInteger
import app.prefs.ViewUtils.getColorCompat
import app.prefs.ViewUtils.getThemeColor
import kotlin.math.min
import app.settings.FeatureSettingsFragment
import text.ViewPool
import text.subscribeOnIo
import text.ColorUtils2.createColorFilter
import text.observeOnMain
import activation.ActivationListener
import holders.FlipViewHolders
import observers.EmptyConsumer
import rx.bindToLifecycle as bindLifecycle
import io.reactivex.rxjava3.core.Observable
import so.ListUtils
import ads2.TextLinkifier
import ads2.VisibilityTracker
import ads2.getFlipboardActivity
import ads2.logNonFatal
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The group supplies the template and the items. The parentSection is passed to item binding and
 * drives the subsection header. A null usageTracker makes viewed-item reporting do nothing. The
 * navFrom value is forwarded to the follow button and to the header-only view.
 */
open class SectionPage(
        context: Context,
        val group: Group,
        val section: Section,
        private val parentSection: Section?,
        private val usageTracker: SectionViewUsageTracker?,
        private val navFrom: String
) : ViewGroup(context), ActivationListener, FlippingPage, VisibilityTracker.Listener {
    /**
     * Set in updateHeader from the follow setting, the third-party flag, the section and the cover
     * state. updateFollowButton reads it to choose between the follow button and the
     * personalize/unfollow path.
     */
    private var followButtonShown = false
    /**
     * The page-kind flags are set by the state setters and by callers. updateHeader checks them in
     * a fixed order: magazine cover, then header-only, then author, then preview. Only the first
     * one that is set decides the header.
     */
    private var headerOnlyPage = false
    private var authorPage = false
    private var previewPage = false
    private var magazineCoverPage = false
    private var imagePage = false
    private var videoPage = false
    private var audioPage = false
    private var sectionTilePage = false
    /**
     * True for preview, author and header-only pages. It keeps fullBleed from making the header
     * light, and it blocks the gradient header background.
     */
    private var headerOverlay = false
    private var firstPageInFeed = false
    /**
     * Areas starting at y == 0 extend under the header. measureItems adds the header height to
     * them, and onLayout places them at top 0 instead of below the header.
     */
    var fullBleed = false
    /**
     * When set, applyItemPadding in tablet mode clears the first view's left, right and bottom
     * padding and keeps its top padding.
     */
    var fullMargin = false
    /**
     * Stays true until setInvertedBackground or setHeaderBackground paints an opaque color. Only a
     * transparent page gets the gradient behind a light header.
     */
    private var transparentBackground = true
    var scrubber: SectionScrubber? = null
    var alwaysHideSeperator = false
    private var inverted = false
    private var titleHidden = false
    private var sectionCover = false
    /**
     * Computed in onMeasure as width < content height, not from the configuration. Measuring,
     * layout and the score overlay use it to pick the template's area list.
     */
    private var portrait = false
    /**
     * Recreated by refreshOpenMeasurement after binding and after hiding. onVisible starts it and
     * records an impression, and onHidden stops it.
     */
    private var openMeasurementSession: AdController? = null
    /**
     * Holds the ad-cache subscription made in onVisible. onHidden disposes it.
     */
    private var subscription: Disposable? = null
    /**
     * Filled only in onPageActiveChanged(true) while measurement is enabled. Before that it is
     * empty.
     */
    private var itemsOnPage: ArrayList<FeedItem> = ArrayList()
    /**
     * Assigned from the group in the second init block. Entries line up by index with viewHolders,
     * which means items[i] is the item for template area i.
     */
    val template: SectionPageTemplate
    val items: List<FeedItem>
    /**
     * Parallel to the template areas by index. A flagged placeholder takes over the slot of the
     * view it replaces, but items is left as it was.
     */
    private val viewHolders: MutableList<FeedItemView>
    /**
     * Maps each original item view to the placeholder now standing in its slot.
     * replaceItemsBySourceDomain reads it to put the original back.
     */
    private val flaggedHolders: MutableMap<FeedItemView, InflatedItemView>
    var layouts: Logger = Logger.create("layouts")
    private val debugPaint: Paint? = null
    var headerView: SectionHeaderView? = null
    val mgr: FlipboardManager = FlipboardManager.getInstance()
    private val visibilityTracker = VisibilityTracker(this)
    /**
     * Reset in onVisible and incremented for each ad-cache event carrying the first item's flint
     * ad. onHidden passes the count to the viewed metric.
     */
    private val impressionCount = AtomicInteger(0)
    /**
     * Re-evaluated on every read, so the report-user menu item follows the section's current
     * reportable state and profile id.
     */
    private val reportUserVisibility: Boolean
        get() = section.isReportable && section.profileUserId != null

    /**
     * An item takes part in the shared image width only when it is a full-width ItemPostView with
     * an image on the right, on a page of more than one unnumbered item.
     */
    private fun isImageRightItem(item: FeedItem?, area: SectionPageTemplate.Area, subView: View): Boolean {
        // The same test is used in both measure passes and in onMeasure's width sum, so the views
        // that are summed are exactly the views remeasured with the common width. Flagged
        // placeholders never match because they are not ItemPostView.
        return item != null && subView is ItemPostView && area.width == 1.0f && items.size > 1 && !section.meta.numbered && subView.layout == ItemPostView.ItemLayout.IMAGE_RIGHT
    }

    /**
     * Returns without submitting when the group has no pagebox or the pagebox has no hints.
     * number_items is set only when the pagebox has an item list, and it counts only the entries
     * ListUtils.filterValidItems keeps.
     */
    private fun submitPageboxUsage() {
        val pagebox = group.pagebox ?: return
        val pageboxHints = pagebox.pageboxHints ?: return
        val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
                .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
                .set(UsageEvent.CommonEventData.type, pagebox.usageType)
        val items = pagebox.items
        if (items != null) {
            val list = ListUtils.filterValidItems(items)
            event.set(UsageEvent.CommonEventData.number_items, list.size)
        }
        event.submit()
    }

    /**
     * Undoes replaceWithFlaggedItem for every original view whose item comes from the given
     * domain. Matches are gathered into a separate list first, because entries are removed from
     * flaggedHolders inside the second loop.
     */
    private fun replaceItemsBySourceDomain(sourceDomain: String?) {
        val list = ArrayList<FeedItemView>()
        for (feedItemView in flaggedHolders.keys) {
            if (feedItemView.getItem().sourceDomain == sourceDomain) {
                list.add(feedItemView)
            }
        }
        for (feedItemView in list) {
            val replacementItemView = flaggedHolders[feedItemView]
            if (replacementItemView != null) {
                val oldIndex = viewHolders.indexOf(replacementItemView)
                // The original is inserted at the placeholder's index before the placeholder is
                // removed, so it takes back the same template slot.
                viewHolders.add(oldIndex, feedItemView)
                viewHolders.remove(replacementItemView)
                // The child index is captured before removal, so the original is re-added at the
                // placeholder's position in the child list and keeps its drawing order.
                val previousIndexOfChildren = indexOfChild(replacementItemView.getView())
                removeView(replacementItemView.getView())
                addView(feedItemView.getView(), previousIndexOfChildren)
                flaggedHolders.remove(feedItemView)
            }
        }
    }

    /**
     * Has two paths. In the first, the follow button is shown and the user is anonymous or the
     * section is not a followed topic: the toolbar gets the user's stored copy of the section for
     * following, and personalize and unfollow are hidden. Otherwise the follow button is hidden.
     * Personalize is then shown for topics, and for customizable sections unless they are beta
     * while custom feeds are off. Unfollow is shown only for followed topics. Every toolbar call
     * is null-safe.
     */
    private fun updateFollowButton(toolbar: FLToolbar?, section: Section) {
        if (followButtonShown && (mgr.user.isAnonymous || !section.isTopic || !section.isFollowed)) {
            toolbar?.run {
                // Prefers the user's own Section instance for this remote id, so follow state
                // reflects the user's data. Falls back to the page's section.
                val currentSection = mgr.user.findSection(section.remoteId) ?: section
                setFollowSection(currentSection, navFrom)
            }
            toolbar?.hidePersonalizeButton()
            toolbar?.setMenuItemVisible(R.id.section_unfollow, false)
            return
        }
        toolbar?.setFollowButtonVisibility(View.GONE)
        val section2 = mgr.user.findSection(section.remoteId) ?: section
        if (!section2.isTopic && (!section2.isCustomizable || section2.isBeta && !FeatureSettingsFragment.isCustomFeedsEnabled())) {
            toolbar?.hidePersonalizeButton()
        } else {
            toolbar?.setupPersonalizeButton(section2)
        }
        toolbar?.setMenuItemVisible(R.id.section_unfollow, section2.isTopic && section2.isFollowed)
    }

    /**
     * Like the author and header-only setters, this clears fullBleed and paints an opaque default
     * background. Call it before updateHeader, which reads these flags.
     */
    fun setPreviewState() {
        hideTitle()
        headerOverlay = true
        previewPage = true
        alwaysHideSeperator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Marks the background as opaque so updateHeader will not add the gradient. With true it uses
     * black and sets inverted, which makes the header style light. It returns its argument.
     */
    fun setInvertedBackground(isInverted: Boolean): Boolean {
        inverted = isInverted
        transparentBackground = false
        setBackgroundColor(if (isInverted) getColorCompat(context, R.color.true_black) else getThemeColor(context, R.attr.backgroundDefault))
        return isInverted
    }

    fun setAuthorPageState() {
        hideTitle()
        headerOverlay = true
        authorPage = true
        alwaysHideSeperator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    fun setHeaderOnlyState() {
        hideTitle()
        headerOverlay = true
        headerOnlyPage = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Apply between item padding on each edge of each view based on layout position
     *
     * @param betweenPadding spacing between two items
     * @param outsidePadding spacing at outer edges
     */
    fun applyItemPadding(betweenPadding: Int, outsidePadding: Int) {
        // Orientation here comes from the configuration. Measuring and layout use the portrait
        // field, which compares width with content height.
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val nChild = viewHolders.size
        val items = items
        // In phone mode padding changes only on pages with more than one item. Every view is
        // tested against the first item's type, and the between/outside arguments are not used.
        if (mgr.isPhoneMode) {
            if (items.size > 1) {
                for (i in 0 until nChild) {
                    val item = items[0]
                    if (fullBleed || item.isImage || item.isVideo) {
                        val area = template.getAreas(portrait)[i]
                        val view = viewHolders[i].getView()
                        var paddingLeft = view.paddingLeft
                        val paddingTop = view.paddingTop
                        var paddingRight = view.paddingRight
                        val paddingBottom = view.paddingBottom
                        val betweenItemSpace = resources.getDimensionPixelSize(R.dimen.item_space)

                        // Example: an area with x 0.5 and width 0.5 gets item_space on the left.
                        // Its right edge is 0.5 + 0.5 = 1.0 ≥ 0.99, so the right padding is
                        // unchanged.
                        if (area.getX(portrait) > 0.0f) {
                            paddingLeft = betweenItemSpace
                        }
                        // 0.99 rather than 1.0 tolerates float sums such as 0.33 + 0.66 falling
                        // just short of the right edge.
                        if (area.getX(portrait) + area.getWidth(portrait) < 0.99) {
                            paddingRight = betweenItemSpace
                        }
                        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                    }
                }
            }
        } else {
            // Tablet path. Full-bleed image areas, section items and audio items get no padding.
            // Other items get outsidePadding on edges touching the page side and betweenPadding
            // elsewhere, with betweenPadding on top and bottom.
            for (i in 0 until nChild) {
                val view = viewHolders[i].getView()
                val area = template.getAreas(portrait)[i]
                val item = items[i]
                if (mgr.isPhoneMode && (item.type == null || item.isImage)) {
                    view.setPadding(0, 0, 0, 0)
                } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                    if (item.type == null || item.isImage) {
                        view.setPadding(0, 0, 0, 0)
                    }
                } else if (item.isVideo && mgr.isPhoneMode || item.isSection || item.isAudio) {
                    view.setPadding(0, 0, 0, 0)
                } else {
                    val left: Int
                    val right: Int
                    // Example: an area with x 0 and width 0.5 gets left = outsidePadding. Its
                    // right edge is 0.5 < 0.99, so right = betweenPadding.
                    left = if (area.getX(portrait) == 0f) {
                        outsidePadding
                    } else {
                        betweenPadding
                    }
                    right = if (area.getX(portrait) + area.getWidth(portrait) >= 0.99f) {
                        outsidePadding
                    } else {
                        betweenPadding
                    }
                    view.setPadding(left, betweenPadding, right, betweenPadding)
                }
            }
            // On a full-bleed page, a typed, non-post first item is made edge to edge after the
            // loop. This overrides whatever padding the loop gave it.
            if (fullBleed && items.isNotEmpty() && items[0].type != null && !items[0].isPost) {
                val child0 = viewHolders[0].getView()
                child0.setPadding(0, 0, 0, 0)
            }
            // Runs after the full-bleed rule, so fullMargin wins on the sides and the bottom while
            // keeping the top padding set earlier.
            if (fullMargin) {
                val child0 = viewHolders[0].getView()
                child0.setPadding(0, child0.paddingTop, 0, 0)
            }
        }
    }

    /**
     * A plain section page is a single page, so the paging members are fixed defaults for
     * subclasses to override.
     */
    open fun getPageCount(): Int = 0

    override fun getCurrentPage(): Int = 0

    open fun setCurrentPage(index: Int) {}

    override fun getView(): SectionPage = this

    /**
     * Item views must already be added. Items are bound to views by index. Any item past the last
     * view is left unbound and reported as a non-fatal error, with the items' JSON and both
     * counts.
     */
    fun bindItems() {
        val nUrl = items.size
        val nChild = viewHolders.size
        for (i in 0 until nUrl) {
            val item = items[i]
            if (i < nChild) {
                val view = viewHolders[i]
                view.setItem(parentSection, section, item)
                if (view is PageboxItem) {
                    view.setPagebox(group.pagebox)
                }
            } else {
                logNonFatal(
                    IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                    JsonUtils.toJson(items)
                            + "\n\n"
                            + "number of items = " + nUrl
                            + "\n"
                            + "number of itemViewHolders = " + nChild
                )
            }
        }
        // Image, video and audio pages use one margin for both the between and the outside
        // spacing. Other pages use separate dimensions.
        if (imagePage || videoPage || audioPage) {
            applyItemPadding(
                resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin),
                resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin)
            )
        } else {
            applyItemPadding(
                resources.getDimensionPixelSize(R.dimen.section_item_between),
                resources.getDimensionPixelSize(R.dimen.section_item_outside)
            )
        }
        // A new session is made on each bind, so it is tied to the current views.
        refreshOpenMeasurement()
    }

    fun refreshOpenMeasurement() {
        // Without verification data in the group, the existing session, if any, is kept unchanged.
        group.openMeasurementVerification?.let {
            openMeasurementSession = NativeAd.create(this, context, it)
        }
    }

    /**
     * Subclasses can return false to skip item-view reporting and display-metric tracking when the
     * page becomes active.
     */
    open val isMeasurementEnabled: Boolean
        get() = true

    /**
     * Assumes the parent is a FlippingContainer, and the cast throws otherwise. The scrubber is
     * drawn for the container's current index, not for pageNumber.
     */
    override fun drawPage(canvas: Canvas, pageNumber: Int) {
        this.draw(canvas)
        val container = parent as FlippingContainer
        val s = scrubber
        s?.drawForPage(canvas, container.currentIndex)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (debugPaint != null && layouts.isEnabled()) {
            drawScoreOverlay(canvas, debugPaint)
        }
    }

    /**
     * Draws each item's template score and the reasoning behind it over the item's view.
     */
    protected open fun drawScoreOverlay(canvas: Canvas, textPaint: Paint) {
        if (viewHolders.isEmpty()) {
            return
        }
        val width = canvas.width
        val height = canvas.height - resources.getDimensionPixelSize(R.dimen.action_bar_height)
        val areas = template.getAreas(portrait)
        for (i in areas.indices) {
            if (i >= viewHolders.size) {
                break
            }
            val area = areas[i]
            val view = viewHolders[i].getView()
            val reasoning = StringBuilder()
            val score = Group.computeScore(width, height, area, section, items[i], portrait, reasoning)
            canvas.drawText(
                "Score: "
                        + score
                        + " why: "
                        + reasoning,
                view.x + 50,
                view.y + view.height / 2, textPaint
            )
        }
    }

    /**
     * Also switches every item view's active state to match the page. Returns the value it was
     * given.
     */
    override fun onPageActiveChanged(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        // The page's items are active with it.
        viewHolders.forEach { FlipViewHolders.setActive(it.getView(), active) }
        if (active) {
            if (isMeasurementEnabled) {
                // A "list" item is expanded into the items it refers to, so itemsOnPage can be
                // longer than items. A list with no referred items adds nothing.
                itemsOnPage = ArrayList(items.size)
                for (item in items) {
                    if (item.isType("list")) {
                        val listItems = item.referredByItems
                        if (listItems != null) {
                            itemsOnPage.addAll(listItems)
                        }
                    } else {
                        itemsOnPage.add(item)
                    }
                }
                // zip pairs views and itemsOnPage by index and stops at the shorter list.
                // Reporting runs on the IO scheduler and its result is ignored.
                Observable.just(viewHolders.zip(itemsOnPage))
                    .subscribeOnIo()
                    .doOnNext { reportViewedItems(it) }
                    .subscribe(EmptyConsumer())
                val displays: MutableList<String> = ArrayList()
                for (item in itemsOnPage) {
                    // Uses the item's own display metric and falls back to the one on the item it
                    // refers to. Items with neither are skipped.
                    var display = item.metricValues?.display
                    if (display == null) {
                        display = item.refersTo?.metricValues?.display
                    }
                    display?.let {
                        displays.add(it)
                    }
                }
                for (display in displays) {
                    AdManager.trackMetricValue(display, null, false, false)
                }
            }
            // The pagebox event is submitted each time the page becomes active, not once per page.
            if (group.isPageboxUsed) {
                submitPageboxUsage()
            }
        }
        return active
    }

    /**
     * Records the viewed metric only for non-ad groups whose franchise flint ad has a viewed
     * value, passing time spent, itemsOnPage.size and the impression count. It then tears down the
     * ad subscription, the measurement session and the DFP ad. Finally it makes a new session so
     * the next onVisible has one to start.
     */
    override fun onHidden(timeSpentMillis: Long) {
        if (group.pageType != Group.GroupKind.AD) {
            val metricValues = group.franchiseMeta?.item?.flintAd?.metricValues
            if (metricValues?.viewed != null) {
                AdManager.trackViewedMetric(metricValues.viewed, timeSpentMillis, itemsOnPage.size,
                    impressionCount.get(), false)
            }
        }
        subscription?.dispose()
        subscription = null
        openMeasurementSession?.stopSession()
        group.franchiseMeta?.item?.flintAd?.item?.dfpNativeCustomTemplateAd?.destroy()
        refreshOpenMeasurement()
    }

    /**
     * Setup header drop shadow, button, and bottom separator line.
     */
    fun updateHeader(
        mastheadClickListener: View.OnClickListener,
        menuItemClickListener: Toolbar.OnMenuItemClickListener?,
        onUpClickListener: View.OnClickListener,
        isOpenedFromThirdParty: Boolean,
        followButtonEnabled: Boolean,
        reuse: ViewPool?,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: TopicSpaceController.ParcelHolder?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?
    ) {
        // Does nothing when the page has no header view, which is the case when the group hides
        // its header.
        val headerView = this.headerView ?: return
        var hideDivider = (alwaysHideSeperator
                || !fullBleed && imagePage)
        // Example: a full-bleed page without overlay sets lightStyle true, which selects the
        // inverted toolbar, white text and the light masthead logo.
        var lightStyle = inverted || fullBleed && !headerOverlay

        // determine custom header view
        var createToolbar = true
        // Magazine covers and header-only pages get no toolbar. Author and preview pages keep the
        // toolbar after their custom header.
        if (magazineCoverPage) {
            createToolbar = false
        } else if (headerOnlyPage) {
            headerView.showHeaderOnly(section, parentSection, navFrom, subsections, subsectionsBarState, onSubsectionSelected)
            createToolbar = false
        } else if (authorPage) {
            headerView.showAuthorHeader(section)
        } else if (previewPage) {
            headerView.showPreviewHeader(section)
            lightStyle = true
        } else {
            val headerMeta = group.franchiseMeta
            // A franchise title takes priority over the subsection header. It forces the dark
            // style and hides the divider.
            if (!headerMeta?.title.isNullOrBlank()) {
                headerView.showFranchiseHeader(section, group.franchiseMeta)
                lightStyle = false
                hideDivider = true
            } else {
                // The gradient goes only behind a light header that does not overlay, on a page
                // with no opaque background.
                if (lightStyle && !headerOverlay && transparentBackground) {
                    headerView.setBackgroundResource(R.drawable.top_text_gradient)
                }
                // check for subsection and create subsection header
                if (subsections != null && parentSection != null && parentSection.isTopic) {
                    val parentTitle = parentSection.title
                    val currentTitle = subsections.firstOrNull { it.remoteId == section.remoteId }?.title
                    // Example: parent "Tech" with the matching subsection "AI" gives "Tech:\nAI".
                    // When the subsection is missing or shares the parent's title, only the parent
                    // title is used.
                    val title = if (currentTitle != null && currentTitle != parentTitle) {
                        "$parentTitle:\n$currentTitle"
                    } else {
                        parentTitle
                    }
                    val navTitle = if (parentSection.isTopic) title?.run { TextLinkifier.formatTopicTitle(title) } else title
                    val textColor = if (lightStyle) getColorCompat(context, R.color.white) else getThemeColor(context, R.attr.textPrimary)
                    // Tapping the subsection title opens the section switcher for the sibling
                    // subsections. This header replaces the toolbar.
                    headerView.showSubsectionHeader(navTitle, textColor, onUpClickListener) {
                        FastSectionSwitcher(getFlipboardActivity(this), section, parentSection, subsections, onSubsectionSelected).show()
                    }
                    createToolbar = false
                }
            }
        }
        if (createToolbar) {
            val user = FlipboardManager.getInstance().user
            // Takes the first pooled FLToolbar whose inverted state matches lightStyle and removes
            // it from the pool. It stays null when nothing matches.
            val reusableToolbar = reuse?.run {
                views.indexOfFirst { it is FLToolbar && it.isInverted == lightStyle }.takeIf { it >= 0 }
                        ?.let { views.removeAt(it) as FLToolbar }
            }
            reusableToolbar?.parent?.let {
                logNonFatal(IllegalStateException("Somehow the toolbar already had a parent"), "Type of parent is : ${it::class}")
            }

            // configure new toolbar and add to header
            var sectionToolbar = reusableToolbar
            // A toolbar that still has a parent cannot be added again, so a fresh one is inflated.
            // A reused toolbar skips this block and keeps whatever menu state it already has.
            if (sectionToolbar == null || sectionToolbar.parent != null) {
                val toolbarRes = if (lightStyle) R.layout.toolbar_inverted else R.layout.toolbar_regular
                // Passing this as root with attachToRoot false gives the toolbar this ViewGroup's
                // layout params without adding it here.
                sectionToolbar = LayoutInflater.from(context).inflate(toolbarRes, this, false) as FLToolbar
                menuItemClickListener?.also { sectionToolbar.addMenuItemClickListener(it) }
                sectionToolbar.inflateMenu(R.menu.section_screen)
                sectionToolbar.setMenuItemVisible(R.id.section_to_top, !firstPageInFeed)
                sectionToolbar.setMenuItemVisible(R.id.section_flip_into, !section.isReadOnly)
                sectionToolbar.setMenuItemVisible(R.id.section_open_search, FlipboardManager.getInstance().isTablet)
                sectionToolbar.setMenuItemVisible(R.id.section_report_user, reportUserVisibility)

                // Add fields to the layout - these can be updated on demand
                sectionToolbar.setCustomTitleView(R.layout.section_title_view)
                sectionToolbar.setupDfpDebugMenu(section)
                sectionToolbar.setMenuItemVisible(R.id.section_block_user_toggle, section.isProfile && section.profileUserId != null && !section.isOwnProfile)
                val blockOptionTitle = context.getString(if (section.isBlocked) R.string.unblock_user_with_name else R.string.block_user_with_name, section.title)
                sectionToolbar.setMenuItemTitle(R.id.section_block_user_toggle, blockOptionTitle)
                sectionToolbar.configure(true, isOpenedFromThirdParty, null)
                if (isOpenedFromThirdParty || FlipboardManager.getInstance().isBoxer) {
                    sectionToolbar.setMenuItemVisible(R.id.section_item_prominence_override, false)
                } else {
                    val override = SettingsDensityActivity.getDensityDisplayName(section.prominenceOverride, true)
                    val currentDensity = mgr.resources.getString(R.string.prominence_override_density_display) + ": " + override
                    sectionToolbar.setMenuItemTitle(R.id.section_item_prominence_override, currentDensity)
                }
            }

            // Update the title view with section specific data.
            if (previewPage) {
                sectionToolbar.showUpToFlipboardView(section, navFrom)
            } else {
                sectionToolbar.hideUpToFlipboardView()
            }
            val first = group.items.firstOrNull()
            // The cover state comes from the group's first item. It feeds the share source, the
            // remove-contributor item and the follow-button rule below.
            sectionCover = first?.isSectionCover ?: false
            val showShare = section.isShareable || previewPage || section.isProfile || section.isTopic
            sectionToolbar.setMenuItemVisibility(R.id.section_share_button, showShare, 0)
            val shareItem = sectionToolbar.menu.findItem(R.id.section_share_button)
            val shareView = shareItem.actionView
            shareView?.also {
                // A menu item with an action view does not deliver its own clicks, so the view's
                // click is routed to the page listener with the share item.
                it.setOnClickListener { this.menuItemClickListener.onMenuItemClick(shareItem) }
            }
            val isOwner = section.isMagazine && section.isOwnedBy(mgr.user)
            // The page listener handles only share and returns false for other ids, which leaves
            // them to the listener added earlier.
            sectionToolbar.addMenuItemClickListener(this.menuItemClickListener)
            sectionToolbar.setMenuItemVisible(R.id.section_remove_self_as_contributor, sectionCover && !isOwner && mgr.user.isContributorSection(section))
            sectionToolbar.setMenuItemVisibility(R.id.section_create_flip, section.canCreateFlip(user), 2)
            sectionToolbar.setMenuItemVisible(R.id.section_mute_user, authorPage && section.meta.profileSectionLink != null)
            sectionToolbar.setMenuItemVisible(R.id.section_view_on_web, section.meta.authorUrl != null && section.service != "flipboard")
            val titleView = sectionToolbar.getTitleView()
            titleView?.also {
                it.visibility = if (titleHidden) View.GONE else View.VISIBLE
                if (!isOpenedFromThirdParty) {
                    it.setOnClickListener(mastheadClickListener)
                    val headerTitle = it.findViewById<View>(R.id.header_title) as FLTextIntf
                    val mastheadImage = if (lightStyle) {
                        section.meta.mastheadLogoLight
                    } else {
                        section.meta.mastheadLogoDark
                    }
                    // A masthead logo with a valid URL replaces the text title. Without one, the
                    // title text is used in white or the theme's primary color.
                    if (mastheadImage != null && mastheadImage.hasValidUrl()) {
                        val logoView = it.findViewById<View>(R.id.header_title_image) as FLMediaView
                        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        ImageLoader.with(it.getContext()).load(mastheadImage).fit().into(logoView)
                        logoView.setVisibility(View.VISIBLE)
                        headerTitle.setVisibility(View.GONE)
                    } else {
                        headerTitle.setText(section.title)
                        headerTitle.setTextColor(if (lightStyle) getColorCompat(it.getContext(), R.color.text_white) else getThemeColor(it.getContext(), R.attr.textPrimary))
                    }
                    val arrow = it.findViewById<View>(R.id.header_drop_arrow) as ImageView
                    if (section.isDropArrowHidden) {
                        arrow.setVisibility(View.GONE)
                    } else {
                        val dropColor = if (lightStyle) -0x1 else getThemeColor(it.getContext(), R.attr.buttonDefault)
                        arrow.setColorFilter(createColorFilter(dropColor))
                        // Clicks on the arrow run the title view's click, which is the masthead
                        // listener.
                        arrow.setOnClickListener { titleView.performClick() }
                    }
                }
            }
            sectionToolbar.setDividerEnabled(!hideDivider)

            // Top changing parts that show and hide
            val sectionCanFollow = !isOpenedFromThirdParty || authorPage
            followButtonShown = followButtonEnabled
                    && sectionCanFollow
                    && section.canFollow(user)
                    && !sectionCover
            // followButtonShown must be assigned before this call, which reads it. The toolbar is
            // handed to the header only after it is fully configured.
            updateFollowButton(sectionToolbar, section)
            headerView.setToolbar(sectionToolbar)
        }
    }

    /**
     * Sets inverted, so a later updateHeader uses the light style over this color. It also stops
     * the gradient background.
     */
    fun setHeaderBackground(backgroundColor: Int) {
        inverted = true
        transparentBackground = false
        setBackgroundColor(backgroundColor)
    }

    /**
     * These setters only store flags. bindItems and updateHeader read them, so they must be called
     * first.
     */
    fun setAudioPage(z: Boolean) {
        audioPage = z
    }

    fun setFirstPageInFeed(z: Boolean) {
        firstPageInFeed = z
    }

    fun setImagePage(z: Boolean) {
        imagePage = z
    }

    fun setMagazineCoverPage(z: Boolean) {
        magazineCoverPage = z
    }

    fun setVideoPage(z: Boolean) {
        videoPage = z
    }

    open fun setNextViewIndex(index: Int) {}

    /**
     * Sizes each view from its area's fractions of the parent. Example: a 1000×1500 parent and an
     * area with x 0.5, y 0, width 0.5, height 0.4 give 500×600 at left 500, top 0. A nonzero
     * common width marks the second pass, which remeasures only the image-right views with that
     * width.
     */
    private fun measureItems(parentWidth: Int, parentHeight: Int, viewHolders: List<FeedItemView>, commonWidthForImage: Int) {
        val pass2 = commonWidthForImage != 0
        val nChild = viewHolders.size
        for (i in 0 until nChild) {
            val view = viewHolders[i]
            val area = template.getAreas(portrait)[i]
            val item = items[i]

            // if pass2, then skip non-imageRight items
            val subView = view.getView()
            if (pass2 && !isImageRightItem(item, area, subView)) {
                continue
            }
            val width = (parentWidth * area.getWidth(portrait)).toInt()
            var height = (parentHeight * area.getHeight(portrait)).toInt()
            var adjustedParentHeight = parentHeight
            // Full-bleed top areas grow by the header's height and record it as a top offset, so
            // their content can clear the header. The header must already be measured.
            if (fullBleed && (area.getY(portrait) == 0.0f)) {
                val header = headerView
                if (header != null && header.visibility != View.GONE) {
                    height += header.measuredHeight
                    adjustedParentHeight = header.measuredHeight + parentHeight
                }
                view.setTopOffset(headerView?.measuredHeight ?: 0)
            }
            val left = (parentWidth * area.getX(portrait)).toInt()
            val top = (adjustedParentHeight * area.getY(portrait)).toInt()

            // avoid overhang for calculated image scaling
            val widthAdjusted = min(parentWidth - left, width)
            val heightAdjusted = min(adjustedParentHeight - top, height)

            // Flagged placeholders may need smaller text to fit their slot.
            if (view is InflatedItemView) {
                val removedText = view.getView().findViewById<View>(R.id.removed_text)
                if (removedText != null) {
                    fitRemovedText(removedText as TextView, heightAdjusted)
                }
            }
            if (pass2) {
                (view as ItemPostView).commonImageWidth = commonWidthForImage
            }

            view.getView().measure(MeasureSpec.makeMeasureSpec(widthAdjusted, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightAdjusted, MeasureSpec.EXACTLY))
        }
    }

    /**
     * Shrinks the removed-item title text when the default size does not fit in the subview
     *
     * @param removedTextView the removed text view
     */
    private fun fitRemovedText(removedTextView: TextView, subHeight: Int) {
        // Shrinks only the hidden-story title, and only when two lines at the default size do not
        // fit. Example: a height of 100 with 10 px margins leaves 80, and a default of 48 needs
        // 96, so the small size is used.
        val layoutParams = removedTextView.layoutParams as MarginLayoutParams
        val pixelsAvailable = subHeight - layoutParams.topMargin - layoutParams.bottomMargin
        val defaultTextSize = context.resources.getDimensionPixelSize(R.dimen.default_flagged_text_size)
        val title = removedTextView.text == resources.getText(R.string.story_hidden_label_title)
        if (title && defaultTextSize * 2 > pixelsAvailable) {
            removedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelSize(R.dimen.small_flagged_text_size).toFloat())
        }
    }

    /**
     * The scrubber is measured only while its measured height is still 0, and its child height is
     * taken off the content area. The header is measured with unlimited height, and its height is
     * removed as well.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        var contentViewHeight = parentHeight
        val s = scrubber
        if (s != null) {
            if (s.measuredHeight == 0) {
                s.measure(widthMeasureSpec, heightMeasureSpec)
            }
            contentViewHeight -= s.measuredChildHeight
        }
        var headerHeight = 0
        headerView?.let {
            if (it.visibility != View.GONE) {
                it.measure(
                    MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED))
                headerHeight = it.measuredHeight
            }
        }
        contentViewHeight -= headerHeight
        // The orientation comes from the content area's shape, not from the device configuration.
        portrait = parentWidth < contentViewHeight
        // First pass measures every item with no common image width. This fills in
        // commonImageWidth on the image-right ItemPostView views, which the loop below reads.
        measureItems(parentWidth, contentViewHeight, viewHolders, 0)
        var totalWidth = 0
        var nImages = 0
        for (i in viewHolders.indices) {
            val view = viewHolders[i]
            val area = template.getAreas(portrait)[i]
            val item = items[i]

            // calculate effective image width
            val subView = view.getView()
            if (isImageRightItem(item, area, subView)) {
                totalWidth += (subView as ItemPostView).commonImageWidth
                nImages++
            }
        }
        // Example: two image-right views with widths 300 and 200 give a common width of 250
        // (integer division) for the second pass. With one or none, the first pass stands.
        if (nImages > 1) {
            val commonWidth = totalWidth / nImages
            measureItems(parentWidth, contentViewHeight, viewHolders, commonWidth)
        }
        backgroundView.setSubViewsOrientation(portrait)

        // The divider/background view is measured at the full page size, not the content size.
        backgroundView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY))
        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * Recomputes the content height the same way onMeasure did, from measured sizes. Items in
     * full-bleed top areas start at 0 behind the header, and all others start below it. Uses the
     * portrait value from the last measure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentHeight = bottom - top
        val parentWidth = right - left
        var contentViewHeight = parentHeight
        if (scrubber != null) {
            contentViewHeight -= scrubber!!.measuredChildHeight
        }
        var headerHeight = 0
        headerView?.let {
            if (it.visibility != View.GONE) {
                headerHeight = it.measuredHeight
            }
        }
        contentViewHeight -= headerHeight
        val nChild = viewHolders.size
        for (i in 0 until nChild) {
            val view = viewHolders[i]
            val subView = view.getView()
            val area = template.getAreas(portrait)[i]
            val subLeft = (parentWidth * area.getX(portrait)).toInt()
            val subTop = if (fullBleed && (area.getY(portrait) == 0.0f)) {
                0
            } else {
                headerHeight + (contentViewHeight * area.getY(portrait)).toInt()
            }
            subView.layout(subLeft, subTop, subLeft + subView.measuredWidth, subTop
                    + subView.measuredHeight)
        }
        headerView?.also {
            if (it.visibility != View.GONE) {
                it.layout(0, 0, parentWidth, it.measuredHeight)
            }
        }

        backgroundView.layout(0, 0, backgroundView.measuredWidth, backgroundView.measuredHeight)
    }

    /**
     * Subscriptions are bound to this view's lifecycle, so they are rebound on each attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindEvents()
    }

    /** Follows the user's, the section's and the app's events while the page is attached. */
    protected open fun bindEvents() {
        val user = FlipboardManager.getInstance().user

        // Listen for item hidden, replace with flagged item
        user.noticeEvents.events().bindLifecycle(this).subscribe { n ->
            if (n is UserData.HiddenItemNotice) {
                replaceWithFlaggedItem(n.item, n.messageId)
            } else if (n is UserData.SourceMutedNotice) {
                for (feedItem in group.items.filter { section.isSourceMuted(it) }) {
                    replaceWithFlaggedItem(feedItem, n.messageId)
                }
            }
        }

        // Listen for source unmuted, restore the flagged items of that domain
        user.itemFeedbackEvents.events().bindLifecycle(this).subscribe { n ->
            if (n.type === UserData.ItemFeedbackType.UNMUTED_SOURCE) {
                val domain = n.item.sourceDomain
                if (domain != null) {
                    replaceItemsBySourceDomain(domain)
                }
            }
        }

        // Listens for user follow or unfollow of the section
        UserData.eventBus.events()
                .filter { it is SectionRequest }
                .map { it as SectionRequest }
                .bindLifecycle(this)
                .observeOnMain()
                .doOnNext { followingChangedEvent ->
                    if (section.remoteId == followingChangedEvent.section.remoteId) {
                        updateFollowButton(headerView?.toolbar, section)
                    }
                }
                .subscribe(EmptyConsumer())

        // Listens for Section changes
        section.eventBus.events()
            .bindLifecycle(this)
            .filter { it is Section.Event.MetadataProcessed }
            .observeOnMain()
            .subscribe { _ ->
                val title = headerView?.toolbar?.getTitleView()?.findViewById<TextView>(R.id.header_title)
                // The toolbar title is updated only while it is visible and out of date. A logo in
                // place of the title is left alone.
                if (title != null && title.visibility == View.VISIBLE && title.text != section.title) {
                    title.text = section.title
                }
                updateFollowButton(headerView?.toolbar, section)
            }

        // Update the report user menu item on status events of this section
        Section.globalEventBus.events()
            .bindLifecycle(this)
            .filter { it.section == section && it is Section.GlobalEvent.Changed }
            .observeOnMain()
            .subscribe { headerView?.toolbar?.setMenuItemVisible(R.id.section_report_user, reportUserVisibility) }
    }

    /**
     * Every view whose item equals the hidden item is swapped for a flagged placeholder showing
     * the message string. The placeholder takes the same index in viewHolders and in the child
     * list. items keeps the original item at that index.
     */
    private fun replaceWithFlaggedItem(itemToHide: FeedItem, messageId: Int) {
        val nChild = viewHolders.size
        for (i in 0 until nChild) {
            val view = viewHolders[i]
            val item = view.getItem()
            if (item != null && item == itemToHide) {
                val replacementItemView = InflatedItemView(context, this, R.layout.flagged_item)
                val flaggedText = replacementItemView.getView().findViewById<View>(R.id.removed_text)
                (flaggedText as FLTextIntf).setText(resources.getString(messageId))
                viewHolders.remove(view)
                viewHolders.add(i, replacementItemView)
                val previousIndexOfChildren = this.indexOfChild(view.getView())
                this.removeView(view.getView())
                addView(replacementItemView.getView(), previousIndexOfChildren)
                // Remembers the original view so replaceItemsBySourceDomain can restore it when
                // its source is unmuted.
                flaggedHolders[view] = replacementItemView
            }
        }
    }

    /**
     * Promoted items are reported as the item they refer to when one exists. Round-up views are
     * also reported to a separate round-up tracker.
     */
    private fun reportViewedItems(list: List<Pair<FeedItemView, FeedItem>>) {
        usageTracker?.run {
            val itemsToTrack: List<FeedItem> = list.map {
                var item = it.second
                if (item.isPromoted) {
                    item = item.refersTo ?: item
                }
                item
            }
            trackItemsViewed(itemsToTrack, section, "layout")
        }
        usageTracker?.run {
            val items = list
                .filter { it.first is RoundUpItemView }
                .map { it.second }
            trackRoundUpItemsViewed(items)
        }
    }

    /**
     * Must be set before the last item view is added, because addItemViewHolder reads it when the
     * page fills.
     */
    fun setSectionTilePage(constructedForSectionTile: Boolean) {
        sectionTilePage = constructedForSectionTile
    }

    /**
     * Example with the background at 0, items at 1 and 2, and the header at 3: items draw at 0 and
     * 1, the background at 2, and the header at 3. This relies on the background being the first
     * child and the header having been brought to the end.
     */
    override fun getChildDrawingOrder(childCount: Int, index: Int): Int {
        val child = getChildAt(index)
        return when (child) {
            is SectionHeaderView -> childCount - 1 // headers last
            is SectionPageDividerView -> if (group.hideHeader) childCount - 1 else childCount - 2
            else -> index - 1
        }
    }

    /**
     * Views beyond the template's item count are dropped, with a warning when logging is enabled.
     * Filling the last slot gives the divider the page data, or hides it on section tiles. It also
     * moves the header to the end of the child list for the drawing order.
     */
    fun addItemViewHolder(viewHolder: FeedItemView) {
        val maxItems = template.numberOfItems
        if (viewHolders.size >= maxItems) {
            if (Logger.main.isEnabled()) {
                Log.w(Logger.defaultTag(), "Too many items added to page, max allowed: $maxItems")
            }
            return
        }
        viewHolders.add(viewHolder)
        addView(viewHolder.getView())
        if (viewHolders.size == maxItems) {
            if (!sectionTilePage) {
                backgroundView.setPageData(template, items, viewHolders, fullBleed)
            } else {
                backgroundView.visibility = GONE
            }
            headerView?.also { bringChildToFront(it) }
        }
    }

    /**
     * Declared above the init blocks. Kotlin runs property initializers and init blocks in textual
     * order, so this is set before init adds it as the first child.
     */
    private val backgroundView = SectionPageDividerView(context)

    override fun onVisible() {
        impressionCount.set(0)

        // Counts ad-cache events that deliver the same object as the first item's flint ad. The
        // subscription is kept until onHidden.
        subscription = AdManager.adCache.events()
            .doOnNext { ad ->
                if (ad === group.items.firstOrNull()?.flintAd) {
                    impressionCount.incrementAndGet()
                }
            }
            .subscribe()

        // The franchise impression is sent only when the flint ad carries a DFP native custom
        // template ad.
        group.franchiseMeta?.item?.flintAd?.let { flintAd ->
            if (flintAd.item.dfpNativeCustomTemplateAd != null) {
                AdManager.trackAdEvent(flintAd.impressionValue, AdManager.AdEventType.IMPRESSION, flintAd.impression_tracking_urls, flintAd, this)
            }
        }

        openMeasurementSession?.let {
            it.startSession()
            it.trackImpression()
        }
    }

    /**
     * Also hides the title on a toolbar that already exists. updateHeader reads titleHidden for
     * toolbars built later.
     */
    fun hideTitle() {
        titleHidden = true
        headerView?.toolbar?.getTitleView()?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Only share is handled here. Its source is "magazine_header" on section covers and
     * "layout_nav_bar" otherwise. Other ids return false.
     */
    private val menuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        val id = item.itemId
        when (id) {
            R.id.section_share_button -> FeedActionsHandler.share2(SectionNavParams(getFlipboardActivity(this@SectionPage), section, if (sectionCover) "magazine_header" else "layout_nav_bar"),
                    CoreActionSource.SectionSource(section))

            else -> return@OnMenuItemClickListener false
        }
        true
    }

    init {
        // ViewGroups skip their own drawing by default. This turns it back on so the page's
        // background color is drawn.
        setWillNotDraw(false)
        // Adding the background first makes it child 0, which getChildDrawingOrder relies on.
        addView(backgroundView)

        if (!group.hideHeader) {
            headerView = View.inflate(context, R.layout.section_header, null) as SectionHeaderView
            addView(headerView)
        }

        // Custom drawing order keeps the header above the item views.
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * Runs after the first init block, which does not read the template, items or view lists
     * assigned here.
     */
    init {
        this.template = group.template
        this.items = group.items
        viewHolders = ArrayList()
        flaggedHolders = HashMap()
    }
}
