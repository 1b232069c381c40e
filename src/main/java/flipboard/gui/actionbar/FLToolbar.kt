/*
 * Builds a themed Toolbar that shows back navigation, an optional brand "up" link, optional
 * follow, title, loading and personalize views, a bottom divider, and an item action menu.
 * Construction first picks a plain or inverted theme from the attributes, then reads the
 * attributes into fields, then creates the optional views and applies inverted colors. Every menu
 * click goes through one internal dispatcher, which offers the item to a list of listeners until
 * one handles it. setupMenu rebuilds the menu for a feed item, drops actions the item cannot
 * support, and registers a listener that routes each remaining action. A helper keeps the like
 * icon in step with the item's liked state while the toolbar is attached to a window.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.MobileAds
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FeedItemViewHolder
import flipboard.gui.section.CoreActionSource
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.FeedActionInfo
import flipboard.gui.section.CommentsDisplayOptions
import flipboard.gui.SocialCountsHelper
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlapApi
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ItemShare
import flipboard.util.Logger
import flipboard.util.WebActions
import app.prefs.ViewUtils
import ads.reporting.AdRequestHelper
import ads.reporting.FollowedTopicNavigator
import app.community.UpToFlipboardView
import ads2.BrandText
import ads2.BriefingLauncher
import extensions.getCommentIcon
import ads2.getFlipboardActivity
import extensions.getLikeIconRes
import ads2.isImageSaveable
import fonts.FontLoader
import text.LazyValue
import text.MapUtils
import ads.reporting.UsageEventFactory

/**
 * The super constructor gets a context already wrapped in the plain or inverted toolbar style,
 * because the theme has to be chosen before any instance state exists.
 */
class FLToolbar(context: Context, attrs: AttributeSet) : Toolbar(wrapContext(context, attrs), attrs) {
    private var followButton: FollowButton? = null
    private var personalizeButton: ImageView? = null
    private var upToFlipboardView: TextView? = null
    private var titleView: FLTextView? = null
    private var loadingIndicator: FLBusyView? = null
    /**
     * Holds whichever view currently takes the centered title slot: either the brand "up" view or
     * a layout inflated by setCustomTitleView. Only one is kept at a time.
     */
    private var customTitleView: View? = null

    /**
     * Whether the 'Home' (back) navigation button is enabled.
     */
    var isHomeEnabled = false
        private set
    /**
     * When true, setupNavigation puts the brand "up" view in the title slot and moves every menu
     * action into the overflow.
     */
    private var showFlipboardLogo = false
    private var dividerPaint: Paint
    var isInverted = false
    private var titleText: String? = null
    /**
     * Bitmask read from the contentViews attribute that decides which optional views
     * setupOptionalViews creates. For example, 5 (1 or 4) gives a title and a loading spinner,
     * with no follow or personalize button.
     */
    private var contentViews = 0
    private var dividerEnabled = false
    private var dividerColor = 0
    private var dividerHeight: Int
    /**
     * Horizontal inset in pixels applied to both ends of the divider. It defaults to the container
     * margin and can be overridden by the dividerInsets attribute.
     */
    private var dividerInsets = 0
    /**
     * -1 means no titleTextAppearance attribute was given. In that case setupOptionalViews applies
     * the built-in title color, size, font and autosizing instead.
     */
    private var titleTextAppearance: Int
    /**
     * Partner id passed as the "usage_partner_id" extra when the brand view opens the home screen.
     * configure sets it.
     */
    private var usagePartnerId: String? = null

    /**
     * Width and height in pixels of the loading spinner, taken from the fltoolbar_busyview_size
     * dimension.
     */
    private var busyViewSize: Int by LazyValue { resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size) }

    /**
     * Ordered front to back. addMenuItemClickListener inserts at index 0, so the listener added
     * most recently is asked first.
     */
    private val menuItemClickListeners: MutableList<Toolbar.OnMenuItemClickListener> = ArrayList()
    /**
     * The only listener handed to the base Toolbar. The setOnMenuItemClickListener override checks
     * for this exact instance, by reference, and ignores any other.
     */
    private val menuItemClickHandler = Toolbar.OnMenuItemClickListener { item -> dispatchMenuItemClick(item) }

    /**
     * Removes any earlier custom title view before adding the new one, so the title slot never
     * holds two views.
     */
    private fun replaceCustomTitleView(child: View, params: ViewGroup.LayoutParams) {
        removeCustomTitleView()
        customTitleView = child
        addView(child, params)
    }

    /**
     * Clears the field even when nothing was attached, so later calls start from an empty slot.
     */
    private fun removeCustomTitleView() {
        if (customTitleView != null) {
            removeView(customTitleView)
        }
        customTitleView = null
    }

    /**
     * Copies the current dividerColor into the paint and calls invalidate, so dispatchDraw
     * repaints the divider with the new color.
     */
    private fun updateDividerPaint() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    /**
     * Picks the separator color that matches the current isInverted value.
     */
    private fun getDefaultDividerColor(): Int {
        return ViewUtils.getColor(context, if (isInverted) R.color.separator_inverted else R.color.separator)
    }

    /**
     * Recolors the follow button, the title and the personalize icon to white when inverted and
     * true black otherwise. It is called after setupOptionalViews, so the optional views already
     * exist. A white divider is turned into the theme separator color here.
     */
    private fun applyInversion() {
        if (followButton != null) {
            followButton!!.setInverted(isInverted)
        }
        val textColor = ViewUtils.getColor(context, if (isInverted) R.color.white else R.color.true_black)
        if (titleView != null) {
            titleView!!.setTextColor(textColor)
        }
        if (personalizeButton != null) {
            ViewUtils.setImageTint(personalizeButton!!, textColor)
        }
        // Only an explicit white divider is swapped for the inversion-aware separator color. Any
        // other value is kept.
        if (dividerColor == Color.WHITE) {
            dividerColor = getDefaultDividerColor()
        }
        if (dividerEnabled) {
            updateDividerPaint()
        }
    }

    /**
     * Builds the navigation state from isHomeEnabled and showFlipboardLogo. It runs at
     * construction and again from configure.
     */
    private fun setupNavigation() {
        if (isHomeEnabled) {
            navigationIcon = ViewUtils.tint(ViewUtils.getDrawable(context, R.drawable.ic_arrow_back), if (isInverted) Color.WHITE else Color.BLACK)
            setNavigationContentDescription(R.string.back_button)
            // Tapping the back arrow asks the hosting activity to navigate back, the same as the
            // android.R.id.home case in handleNavMenuClick.
            setNavigationOnClickListener { getFlipboardActivity(this).navigateBack() }
        } else {
            navigationIcon = null
        }
        // The brand view is inflated with attachToRoot false, so replaceCustomTitleView is what
        // adds it, with centered layout params.
        if (showFlipboardLogo) {
            val v = LayoutInflater.from(context).inflate(R.layout.toolbar_up_to_flipboard, this, false)
            (v.findViewById<View>(R.id.toolbar_up_text) as FLTextView).setText(BrandText.brandName(context))
            (v.findViewById<View>(R.id.toolbar_up_text) as FLTextView).setTextColor(if (isInverted) Color.WHITE else Color.BLACK)
            v.setOnClickListener {
                // In Boxer builds, the tap opens the briefing with its source labels, plays the
                // pop animation and finishes the activity. Otherwise it starts the home intent
                // tagged "single_item_back" and carries the partner id.
                if (FlipboardManager.instance.isBoxer) {
                    BriefingLauncher.openBriefing(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                    getFlipboardActivity(this).overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
                    getFlipboardActivity(this).finish()
                } else {
                    val intent = getFlipboardActivity(this).createHomeIntent("single_item_back")
                    intent.putExtra("usage_partner_id", usagePartnerId)
                    getFlipboardActivity(this).startHomeIntent(intent)
                }
            }
            replaceCustomTitleView(
                v,
                Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            )
            // While the brand view is shown, the like action is removed and every other action is
            // sent to the overflow menu.
            removeLikeMenuItem()
        } else {
            // With no brand view, only the Toolbar logo is cleared. The custom title slot stays as
            // it is.
            logo = null
        }
    }

    /**
     * Manually adds menu icon tinting.
     */
    fun tintMenuIcons() {
        val textColor = if (isInverted) Color.WHITE else Color.BLACK
        val menu = this.menu
        var i = 0
        val numItems = menu.size()
        // Walks the items by index. A checked like item is skipped, so its liked-state icon from
        // getLikeIcon is not overwritten with the text color.
        while (i < numItems) {
            val menuItem = menu.getItem(i)
            // don't change tint if they are like-checked
            if (menuItem.itemId != likeMenuId || !menuItem.isChecked) {
                if (menuItem.icon != null) {
                    menuItem.icon = ViewUtils.tint(menuItem.icon, textColor)
                }
            }
            i++
        }
        // The overflow icon gets the same tint, so the three-dot button matches the action icons.
        if (overflowIcon != null) {
            overflowIcon = ViewUtils.tint(overflowIcon, textColor)
        }
    }

    /**
     * Rebuilds the whole menu for one item. rootItem decides which actions stay and is the target
     * of most of them. feedItem is used only for reply permission and for opening comments.
     * showTuningOptions controls Report and Show less.
     */
    fun setupMenu(section: Section,
                  feedItem: FeedItem,
                  allowCommentButton: Boolean,
                  rootItem: FeedItem,
                  navFrom: String,
                  showTuningOptions: Boolean) {
        // The config service and this toolbar are bundled in a LikeIconUpdater, which the like
        // listener later uses to rebuild the like icon.
        val configService = FlipboardManager.instance.getOrCreateConfigService("flipboard")
        val iconUpdater = LikeIconUpdater(this, configService)

        // Remove and inflate the menu
        val menu = this.menu
        // Clearing first means actions removed on an earlier call, including the like item removed
        // for the brand view, come back before the capability checks run again.
        menu.clear()
        getFlipboardActivity(this).menuInflater.inflate(R.menu.social_actions, menu)

        // Remove share ActionBar button if the item is not shareable
        if (!rootItem.canShareLink) {
            menu.removeItem(shareMenuId)
        }

        // Remove like ActionBar button if the item is not likeable
        if (rootItem.isLikeableByUser(FlipboardManager.instance.user)) {
            val isLiked = rootItem.isLiked
            val titleToDisplay = MapUtils.toDisplayText(SocialCountsHelper.getSocialActionLabel(context, configService))
            menu.findItem(likeMenuId)
                .setTitle(titleToDisplay)
                .setIcon(iconUpdater.toolbar.getLikeIcon(iconUpdater.service, isLiked))
                .isChecked = isLiked
            // The listener adds the liked-state observer on attach and removes it on detach, so
            // the icon tracks like changes made elsewhere only while this toolbar is in a window.
            addOnAttachStateChangeListener(LikeToggleListener(rootItem, iconUpdater))
        } else {
            menu.removeItem(likeMenuId)
        }

        // Remove comment action if replies are not allowed
        if (!feedItem.primaryItem.canReply || !allowCommentButton) {
            menu.removeItem(commentMenuId)
        } else {
            menu.findItem(commentMenuId).setIcon(getCommentIcon(configService))
        }
        // Flip uses the same canShareLink check as Share, so the two are always kept or removed
        // together.
        if (!rootItem.canShareLink) {
            menu.removeItem(flipMenuId)
        } else {
            menu.findItem(flipMenuId).setTitle(MapUtils.toDisplayText(resources.getString(R.string.flip_button)))
        }
        // Remove save action if no images
        if (!rootItem.isImageSaveable()) {
            menu.removeItem(saveImageMenuId)
        }
        // The first entry in urls is preferred and sourceURL is the fallback. An empty urls list
        // also falls back to sourceURL.
        val url = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL
        // Remove the view on the web item if we don't have a URL.
        if (url == null || url.isBlank()) {
            menu.removeItem(viewOnWebMenuId)
        }
        // Remove mark unread action if the item doesn't support it
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(markUnreadMenuId)
        }
        // Remove Report if Tuning is not allowed.
        if (!showTuningOptions) {
            menu.removeItem(reportMenuId)
        }
        // Remove show less if the item doesn't support it.
        if (!showTuningOptions || !rootItem.canMute && !(FlipboardManager.instance.isPhoneMode && section.isBoxer)) {
            menu.removeItem(showLessMenuId)
        }
        // The debug ad menu is added after the social menu is inflated, because an earlier clear
        // would wipe it.
        setupDfpDebugMenu(section)


        // Listen for clicks on the icons
        addMenuItemClickListener { item: MenuItem ->
            val itemId = item.itemId
            // Each branch returns true to stop the dispatch loop. Ids not matched here fall
            // through to false, so older listeners such as handleNavMenuClick still get the item.
            if (itemId == shareMenuId) {
                FeedActionsHandler.share2(
                    SectionNavParams(getFlipboardActivity(this), section, navFrom),
                    CoreActionSource.ItemSource(rootItem)
                )
                return@addMenuItemClickListener true
            } else if (itemId == likeMenuId) {
                FeedActionsHandler.likeItem(
                    SectionNavParams(getFlipboardActivity(this), section, navFrom),
                    FeedItemViewHolder.FeedItemHolder(rootItem, itemView = this)
                )
                return@addMenuItemClickListener true
            } else if (itemId == commentMenuId) {
                FeedActionsHandler.handleComment(
                    SectionNavParams(getFlipboardActivity(this), section, "detail_button"),
                    CommentsDisplayOptions.CommentsDisplayItemOptions(feedItem)
                )
                return@addMenuItemClickListener true
            } else if (itemId == flipMenuId) {
                FeedActionsHandler.openInfo(
                    SectionNavParams(getFlipboardActivity(this), section, "detail"),
                    FeedActionInfo.ItemInfo(rootItem, topicName = rootItem.topicName)
                )
                return@addMenuItemClickListener true
            } else if (itemId == saveImageMenuId) {
                ItemShare.share(getFlipboardActivity(this), rootItem, section)
                return@addMenuItemClickListener true
            } else if (itemId == viewOnWebMenuId) {
                // After the browser opens, a tap_view_on_web usage event is sent with the item's
                // service as partner id and navFrom as nav_from.
                WebActions.openInBrowser(context, rootItem)
                val useragePartnerId = rootItem.service
                UsageEventFactory.create(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.tap_view_on_web, section,
                    rootItem, useragePartnerId
                ).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
                return@addMenuItemClickListener true
            } else if (itemId == showLessMenuId) {
                val itemReason: CharSequence? = ItemOverflowMenu.getReasonText(context, rootItem, section, navFrom)
                ItemOverflowMenu.showLessMenu(context, rootItem, section, itemReason, navFrom)
                return@addMenuItemClickListener true
            } else if (itemId == reportMenuId) {
                ItemOverflowMenu.showReportMenu(
                    getFlipboardActivity(this), rootItem, section,
                    navFrom
                )
                return@addMenuItemClickListener true
            } else if (itemId == markUnreadMenuId) {
                // The item is marked read = false locally before the storage call.
                // MarkUnreadCallback only logs the result, so a failure does not restore the flag.
                rootItem.isRead = false
                val callback = MarkUnreadCallback(rootItem)
                FlipboardManager.instance.sharedStorage
                    .markItemsUnread(FlipboardManager.instance.user, section.feedId, listOf(rootItem), callback)
                return@addMenuItemClickListener true
            }
            false
        }
        // Tinting runs after every removal and icon change, and the checked like icon is left
        // alone.
        tintMenuIcons()
        // menu.clear above brought back the like item that setupNavigation had removed, so it is
        // removed again and the rest are moved to the overflow.
        if (showFlipboardLogo) {
            removeLikeMenuItem()
        }
    }

    /**
     * Adds the ad debug action only when the section maps to an ad unit with an id and the
     * pref_key_enable_dfp_debug_menu_in_toolbar setting is on. A null section skips it.
     */
    fun setupDfpDebugMenu(section: Section?) {
        val adUnitId = section?.let { AdRequestHelper.getGamAdUnit(it) }?.unit_id
        if (adUnitId != null && AppPreferences.getSettingsPrefs()
                .getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)
        ) {
            // The inflateMenu override below also re-tints the menu icons after inflating.
            inflateMenu(R.menu.dfp_debug_menu)
            // The click listener captures adUnitId, so the debug menu opens for the ad unit that
            // was resolved when the menu was built.
            addMenuItemClickListener { item: MenuItem ->
                if (item.itemId == R.id.dfp_debug_menu) {
                    MobileAds.initialize(context)
                    MobileAds.openDebugMenu(getFlipboardActivity(this@FLToolbar), adUnitId)
                    return@addMenuItemClickListener true
                }
                false
            }
        }
    }

    /**
     * After the like item is removed, every remaining item is set to SHOW_AS_ACTION_NEVER, which
     * moves them into the overflow menu.
     */
    private fun removeLikeMenuItem() {
        val menu = this.menu
        menu.removeItem(likeMenuId)
        val size = menu.size()
        for (i in 0 until size) {
            val item = menu.getItem(i)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Returns the result of the first listener that handles the item. If none does, it returns
     * false, and an empty list also gives false.
     */
    private fun dispatchMenuItemClick(item: MenuItem): Boolean {
        var handled = false
        for (listener in menuItemClickListeners) {
            handled = listener.onMenuItemClick(item)
            if (handled) {
                break
            }
        }
        return handled
    }

    /**
     * Handles the home id, bug report and debug settings. initialize registers it, so any listener
     * added later is asked before it.
     */
    private fun handleNavMenuClick(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            getFlipboardActivity(this).navigateBack()
            return true
        }
        if (itemId == R.id.debug_report_bug) {
            getFlipboardActivity(this).reportBug(null, null)
            return true
        }
        if (itemId == R.id.debug_settings) {
            FLPreferenceActivity.start(context)
            return true
        }
        return false
    }


    /**
     * Adds the views whose bits are set in contentViews, in this order: follow, loading, title,
     * personalize. Each child is given its own Toolbar gravity.
     */
    private fun setupOptionalViews() {
        // The bitmask values are BIT_SHOW_TITLE = 1, BIT_SHOW_FOLLOW = 2, BIT_SHOW_LOADING = 4 and
        // BIT_SHOW_PERSONALIZE = 8.
        val showFollowButton = contentViews and BIT_SHOW_FOLLOW == BIT_SHOW_FOLLOW
        val showTitle = contentViews and BIT_SHOW_TITLE == BIT_SHOW_TITLE
        val showLoading = contentViews and BIT_SHOW_LOADING == BIT_SHOW_LOADING
        val showPersonalize = contentViews and BIT_SHOW_PERSONALIZE == BIT_SHOW_PERSONALIZE
        val safeSpacing = contentInsetStart
        // The follow button is not created on first launch even when its bit is set, so
        // followButton stays null and setFollowSection does nothing.
        if (showFollowButton && !FlipboardManager.instance.isFirstLaunch) {
            val followButton = FollowButton(context)
            followButton.setInverted(isInverted)
            val params = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL or Gravity.END
            )
            params.marginEnd = resources.getDimensionPixelSize(R.dimen.spacing_12)
            addView(followButton, params)
            this.followButton = followButton
        }
        if (showLoading) {
            val loadingIndicator = FLBusyView(context)
            loadingIndicator.visibility = View.GONE
            loadingIndicator.id = R.id.loading_indicator_spinner
            // The spinner starts GONE and is sized busyViewSize square. The content start inset is
            // used as its top and bottom margin.
            val params = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.CENTER_VERTICAL or Gravity.START)
            params.setMargins(0, safeSpacing, 0, safeSpacing)
            addView(loadingIndicator, params)
            this.loadingIndicator = loadingIndicator
        }
        if (showTitle) {
            val title = FLTextView(context)
            // A custom text appearance replaces all of the built-in styling below it.
            if (titleTextAppearance != -1) {
                TextViewCompat.setTextAppearance(title, titleTextAppearance)
            } else {
                val color = ViewUtils.getColor(context, if (isInverted) R.color.white else R.color.true_black)
                title.setTextColor(color)
                title.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar))
                // allow this view to have 2 lines
                title.setMaxLines(2)
                // Skipped in edit mode, so the layout preview does not load the font.
                if (!isInEditMode) {
                    val fakt = FontLoader.getFont(context, com.flipboard.ui.core.R.font.fakt_flipboard_medium)
                    title.setTypeface(fakt)
                }
                // Text autosizes in 1 px steps, from the min title dimension up to
                // header_title_fltoolbar, within the two allowed lines.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar_min), resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar), 1, TypedValue.COMPLEX_UNIT_PX)
            }
            addView(title, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            titleView = title
            // titleView must be assigned before this, because the setTitle override writes only
            // into titleView.
            this.title = titleText
        }
        // Inflated with attachToRoot false, then added at the vertical-center end. It stays
        // visible as inflated until hidePersonalizeButton or setupPersonalizeButton changes it.
        if (showPersonalize) {
            personalizeButton = LayoutInflater.from(context)
                .inflate(R.layout.personalize_button, this, false) as ImageView
            val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END)
            addView(personalizeButton, params)
        }
    }

    /**
     * The divider is drawn after the children, so it sits on top of them, along the bottom edge
     * inside the padding.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            val width = width
            // Example: height 56, paddingBottom 0, dividerHeight 2 and scroll 0 give a rectangle
            // from y 54 to 56. x runs from dividerInsets to width minus dividerInsets.
            val bottom = scrollY + height - paddingBottom - dividerHeight
            canvas.drawRect((scrollX + dividerInsets).toFloat(), bottom.toFloat(),
                (width + scrollX - dividerInsets).toFloat(), (bottom + dividerHeight).toFloat(), dividerPaint)
        }
    }

    /**
     * Configures the FLToolbar.
     */
    fun configure(enabled: Boolean, showFlipboardLogo: Boolean, senecaPartnerId: String?) {
        // Only navigation is rebuilt here. Optional views and inversion keep their
        // construction-time state.
        isHomeEnabled = enabled
        this.showFlipboardLogo = showFlipboardLogo
        usagePartnerId = senecaPartnerId
        setupNavigation()
    }

    override fun setTitle(resId: Int) {
        setTitle(resources.getString(resId))
    }

    /**
     * The title exists only as titleView. Without the title bit, setting a title has no effect and
     * getTitle returns null.
     */
    override fun setTitle(title: CharSequence?) {
        if (titleView != null) {
            titleView!!.text = title
        }
    }

    override fun getTitle(): CharSequence? {
        return titleView?.text
    }

    override fun setSubtitle(resId: Int) {
        // We do not show subtitles.
    }

    override fun setSubtitle(subtitle: CharSequence) {
        // We do not use subtitles.
    }

    override fun setSubtitleTextColor(color: Int) {
        // We do not use a subtitle.
    }

    override fun getSubtitle(): CharSequence? {
        // We do not use subtitles.
        return null
    }

    /**
     * Ids that are not in the current menu are ignored.
     */
    fun setMenuItemTitle(resId: Int, title: String) {
        val item = getMenu().findItem(resId)
        if (item != null) {
            item.title = title
        }
    }

    /**
     * The show-as-action mode is set before visibility, and visibility goes through
     * setMenuItemVisible, so a newly shown icon is also tinted.
     */
    fun setMenuItemVisibility(resId: Int, visible: Boolean, action: Int) {
        val item = menu.findItem(resId)
        if (item != null) {
            item.setShowAsAction(action)
        }
        setMenuItemVisible(resId, visible)
    }

    fun setMenuItemVisible(resId: Int, visible: Boolean) {
        val item = menu.findItem(resId)
        // Nothing happens when the item is missing or already has the requested visibility.
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            // A shown icon is tinted to the current text color, except a checked like item, which
            // keeps its liked icon.
            if (visible && (item.itemId != likeMenuId || !item.isChecked)) {
                if (item.icon != null) {
                    item.icon = ViewUtils.tint(item.icon, if (isInverted) Color.WHITE else Color.BLACK)
                }
            }
        }
    }

    /**
     * Binds the section and its feed id to the follow button and makes it visible. It does nothing
     * when the follow bit was unset or on first launch.
     */
    fun setFollowSection(section: Section, navFrom: String) {
        if (followButton != null) {
            followButton!!.setSection(section)
            followButton!!.setFeedId(section.feedId)
            followButton!!.from = navFrom
            followButton!!.visibility = View.VISIBLE
        }
    }

    fun setFollowButtonVisibility(visibility: Int) {
        if (followButton != null) {
            followButton!!.visibility = visibility
        }
    }

    /**
     * Has no effect unless the personalize bit created the button.
     */
    fun setupPersonalizeButton(section: Section) {
        val button = personalizeButton
        if (button != null) {
            button.setOnClickListener { openPersonalizeFlow(button, section) }
            button.visibility = View.VISIBLE
        }
    }

    /**
     * Opens board customization from the cover. When it is dismissed, the changed flag is passed
     * on to FollowedTopicNavigator to decide where to go next.
     */
    private fun openPersonalizeFlow(button: ImageView, section: Section) {
        BoardCustomizePresenter.show(
            getFlipboardActivity(button), section, UsageEvent.MethodEventData.cover, "layout_nav_bar",
            onDismiss = { changed: Boolean ->
                FollowedTopicNavigator.navigateAfterBoardCreated(getFlipboardActivity(button), section, "layout_nav_bar", changed)
            }
        )
    }

    fun hidePersonalizeButton() {
        if (personalizeButton != null) {
            personalizeButton!!.visibility = View.GONE
        }
    }

    /**
     * The paint is refreshed even when the divider is turned off, so turning it back on later
     * draws with the current color.
     */
    fun setDividerEnabled(value: Boolean) {
        dividerEnabled = value
        updateDividerPaint()
    }

    fun getDividerEnabled(): Boolean {
        return dividerEnabled
    }

    /**
     * Provides public access visibility of the loading indicator.
     * @return the [FLBusyView] used as the loading indicator in this toolbar
     */
    fun getLoadingIndicator(): FLBusyView {
        // The spinner exists only when contentViews had the loading bit, so callers without it get
        // an exception.
        if (!hasLoadingIndicator()) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }
        return loadingIndicator!!
    }

    private fun hasLoadingIndicator(): Boolean {
        return loadingIndicator != null
    }

    /**
     * Replaces the toolbar title with a custom view. <br></br>
     * Does NOT apply default layout to the view.
     * @param resId a layout resource id to inflate
     */
    fun setCustomTitleView(resId: Int) {
        val inflater = LayoutInflater.from(context)
        val customView = inflater.inflate(resId, this, false)
        // Uses one shared companion LayoutParams instance: WRAP_CONTENT width, MATCH_PARENT
        // height, centered.
        replaceCustomTitleView(customView, centeredLayoutParams)
    }

    fun hideUpToFlipboardView() {
        if (upToFlipboardView != null) {
            upToFlipboardView!!.visibility = View.GONE
        }
    }

    /**
     * The view is created and added on the first call only. Later calls just make it visible
     * again.
     */
    fun showUpToFlipboardView(section: Section, navFrom: String) {
        if (upToFlipboardView == null) {
            upToFlipboardView = UpToFlipboardView(getFlipboardActivity(this), section, navFrom).create()
            // It is anchored to the start edge in left-to-right layouts and to the end edge in
            // right-to-left ones, and centered vertically.
            val gravity =
                (if (FlipboardManager.instance.isRightToLeft) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
            val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity)
            addView(upToFlipboardView, layoutParams)
        }
        if (upToFlipboardView != null) {
            upToFlipboardView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Returns either the titleView OR the customTitleView, with preference to titleView if non-null.
     * @return the titleView or customTitleView
     */
    fun getTitleView(): View? {
        // When the title bit was set, titleView wins even if a custom title view was added later.
        return if (titleView != null) titleView!! else customTitleView
    }

    /**
     * Adds a menu item click listener ahead of the existing ones.
     * @param listener the listener that will be notified when a menu item is selected
     */
    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Inserting at the front means a listener added later is asked before the earlier ones.
        menuItemClickListeners.add(0, listener)
    }

    fun resetTitleLines() {
        if (titleView != null) {
            // Type 0 is TextViewCompat's AUTO_SIZE_TEXT_TYPE_NONE, so this turns off the
            // autosizing set in setupOptionalViews.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView!!, 0)
        }
    }

    /**
     * Runs after the property initializers above, so menuItemClickListeners and
     * menuItemClickHandler already exist when initialize uses them.
     */
    init {
        val attributeSet = attrs
        dividerHeight = resources.getDimensionPixelSize(R.dimen.package_divider_height)
        dividerInsets = this.context.resources.getDimensionPixelSize(R.dimen.container_margin)
        titleTextAppearance = -1
        // The paint has to exist before readAttributes, because setDividerEnabled there calls
        // updateDividerPaint.
        dividerPaint = Paint()
        // do processing from attrs
        readAttributes(attributeSet)
        // init the rest of the view
        initialize()
    }

    /**
     * Every attribute falls back to the value its field already holds, except the title text
     * appearance, which falls back to -1.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        //System
        isHomeEnabled = a.getBoolean(R.styleable.FLToolbar_homeEnabled, isHomeEnabled)
        showFlipboardLogo = a.getBoolean(R.styleable.FLToolbar_showFlipboardLogo, showFlipboardLogo)
        // Night mode forces the inverted colors whatever the attribute says. wrapContext reads
        // only the attribute, so in night mode the theme and these colors come from different
        // sources.
        isInverted = ViewUtils.isNightMode(context) || a.getBoolean(R.styleable.FLToolbar_inverted, isInverted)
        // Custom
        titleText = a.getString(R.styleable.FLToolbar_titleText) ?: titleText
        contentViews = a.getInt(R.styleable.FLToolbar_contentViews, contentViews)
        // At this point dividerColor is still 0. The color read on the next line reaches the paint
        // later, when applyInversion calls updateDividerPaint.
        setDividerEnabled(a.getBoolean(R.styleable.FLToolbar_dividerEnabled, dividerEnabled))
        dividerColor = a.getColor(R.styleable.FLToolbar_dividerColor, getDefaultDividerColor())
        dividerInsets = a.getDimensionPixelSize(R.styleable.FLToolbar_dividerInsets, dividerInsets)
        titleTextAppearance = a.getResourceId(R.styleable.FLToolbar_titleTextAppearance, -1)
        a.recycle()
    }

    /**
     * The order matters: the dispatcher is installed first, navigation and optional views are
     * built next, and inversion is applied last so it can recolor the views that were just
     * created.
     */
    fun initialize() {
        setOnMenuItemClickListener(menuItemClickHandler)
        setupNavigation()
        setupOptionalViews()
        applyInversion()
        // Added last during construction, so it is the lowest-priority listener until others are
        // added in front of it.
        addMenuItemClickListener { item -> handleNavMenuClick(item) }
    }

    /**
     * Outside callers cannot replace the dispatcher, and any other listener passed here is dropped
     * without notice.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Only the internal dispatcher is installed; use addMenuItemClickListener instead.
        if (listener === menuItemClickHandler) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * Every menu inflated through this method, including the ad debug menu, is tinted right away.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    /**
     * The drawable comes from getLikeIconRes for the service and liked state. Only the tint color
     * depends on isInverted.
     */
    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        // Liked icons are tinted fully transparent
        val textColor = if (isLiked) ViewUtils.getColor(context, android.R.color.transparent) else if (isInverted) Color.WHITE else Color.BLACK
        return ViewUtils.tint(ViewUtils.getDrawable(context, getLikeIconRes(service, isLiked)), textColor)
    }

    companion object {
        private val centeredLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        val likeMenuId = R.id.menu_like
        private val commentMenuId = R.id.menu_comment
        private val shareMenuId = R.id.menu_share_system
        private val flipMenuId = R.id.menu_flip
        val saveImageMenuId = R.id.menu_save_image
        private val viewOnWebMenuId = R.id.menu_view_on_web
        private val showLessMenuId = R.id.menu_show_less_like_this
        private val reportMenuId = R.id.menu_report
        private val markUnreadMenuId = R.id.menu_mark_unread
        /**
         * Single-bit flags matched against contentViews. BIT_SHOW_FOLLOW is written as the literal
         * 2, which equals 1 shl 1.
         */
        private const val BIT_SHOW_FOLLOW = 2
        private const val BIT_SHOW_TITLE = 1 shl 0
        private const val BIT_SHOW_LOADING = 1 shl 2
        private const val BIT_SHOW_PERSONALIZE = 1 shl 3
        /**
         * A static helper, because it runs before the superclass constructor and cannot touch
         * instance fields.
         */
        private fun wrapContext(context: Context, attrs: AttributeSet): Context {
            val attrArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
            val inverted = attrArray.getBoolean(R.styleable.FLToolbar_inverted, false)
            attrArray.recycle()
            // Only the inverted attribute chooses the theme, and it defaults to the regular style.
            val themeId = if (inverted) R.style.FLToolbar_Inverted else R.style.FLToolbar_Regular
            return ContextThemeWrapper(context, themeId)
        }
    }

    /**
     * Both no-ops, because the title is a custom FLTextView styled through titleTextAppearance.
     */
    override fun setTitleTextAppearance(context: Context, resId: Int) {}
    override fun setSubtitleTextAppearance(context: Context, resId: Int) {}
}

/**
 * Mirrors the item's liked state into the toolbar's like menu item while the toolbar is attached
 * to a window.
 */
private class LikeToggleListener(private val likeItem: FeedItem, private val iconUpdater: LikeIconUpdater) : View.OnAttachStateChangeListener {
    private val likedObserver: (FeedItem, Boolean) -> Unit = { item, _ ->
        iconUpdater.toolbar.menu.findItem(FLToolbar.likeMenuId)?.apply {
            // It acts only when the liked state differs from the checked state, so a state the
            // toolbar already shows is not redrawn.
            if (item.isLiked != isChecked) {
                // The like changed somewhere else, update.
                isChecked = item.isLiked
                // The icon is swapped before tintMenuIcons runs. That pass skips the like item
                // when it is checked, so the liked icon is not retinted.
                icon = iconUpdater.toolbar.getLikeIcon(iconUpdater.service, item.isLiked)
                iconUpdater.toolbar.tintMenuIcons()
            }
        }
    }

    /**
     * Registration follows the attach lifecycle, so the item does not hold the observer while the
     * toolbar is off-screen.
     */
    override fun onViewAttachedToWindow(v: View) {
        likeItem.addLikedObserver(likedObserver)
    }

    override fun onViewDetachedFromWindow(v: View) {
        likeItem.removeLikedObserver(likedObserver)
    }
}

/**
 * Pairs the toolbar with the config service used to pick like icons.
 */
private class LikeIconUpdater(val toolbar: FLToolbar, val service: ConfigService)

/**
 * Only logs the mark-unread result, and only when general logging is enabled. The item's state is
 * not changed.
 */
class MarkUnreadCallback(private val item: FeedItem) : FlapApi.Callback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        if (Logger.general.isEnabled()) {
            Log.i(Logger.tag,"successfully mark unread item: "+item.id)
        }
    }

    override fun onError(message: String) {
        if (Logger.general.isEnabled()) {
            Log.w(Logger.tag,"failed to mark unread item: "+item.id)
        }    }
}
