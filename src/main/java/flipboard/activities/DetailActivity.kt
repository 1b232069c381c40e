/*
 * Shows one feed item or URL full screen, either as a zoomable image view or in a web view driven
 * by an ArticleViewController, with a top bar (back, source domain, reader mode, overflow), a core
 * actions bar for like, comment, flip and share, and an optional bottom banner ad. onCreate first
 * checks the launch (stale restored state, missing section, mobile data turned off), resolves the
 * item from the section or from saved JSON, logs the open and then builds the content; each early
 * exit calls finish and returns. The WebPageListener built by createReaderCallback feeds page,
 * reader and load-time events back into the bar state and usage events. Foreground time is summed
 * across onResume and onPause and reported once from onDestroy through logItemViewed, while finish
 * reports section time from the base class counters.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.OverflowMenu
import flipboard.gui.bindActivityView
import flipboard.gui.section.CommentsDisplayOptions
import flipboard.gui.section.CoreActionSource
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedActionInfo
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FeedItemContainer
import flipboard.gui.section.FeedItemViewHolder
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.ServiceType
import flipboard.gui.section.SocialAction
import flipboard.json.JsonUtils
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getAccountService
import flipboard.history.ViewHistoryHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardWebViewClient
import flipboard.util.ItemShare
import flipboard.util.Logger
import flipboard.util.WebActions
import app.ads.AdQueryConfig
import app.ads.AdTargeting
import app.ads.AdsRepository
import app.ads.BannerSize
import app.consent.ConsentManager
import app.prefs.ViewUtils
import app.settings.FeatureSettingsFragment
import ads.reporting.AdRequestHelper
import ads2.HappyUserTracker
import ads2.ReaderViewEducation
import ads2.isImageSaveable
import ads2.logNonFatal
import auth.AuthManager
import text.ColorUtils
import detail.ArticleViewController
import detail.ImageDetailView
import ads.reporting.UsageEventFactory
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Uses swipeEnabled, launchedByFlipboard, resumedAt, activeTime, contentView and applyFullscreen
 * from DetailInjectBase; adsRepository is lateinit, so reading it, directly or through
 * refreshInterval, before injection throws.
 */
class DetailActivity : DetailInjectBase() {

    companion object {
        private val log = Logger.create("detail-tab")
    }

    @Inject
    lateinit var adsRepository: AdsRepository
    /**
     * Passed to each ad query and then incremented, so the first query in this activity sends 0,
     * the first refresh sends 1, and so on.
     */
    private var adPositionCounter = 0

    private var section: Section? = null
    private var currentItem: FeedItem? = null

    private var readerDocumentValid = false
    /**
     * Set to true when the reader button is tapped and never reset here, so the item_viewed event
     * reports whether reader mode was used at any point during the visit.
     */
    private var readerModeEnabled = false

    /**
     * True until the first item_viewed event is submitted, then false for any later one.
     */
    private var firstViewPending = true
    /**
     * Both values come from SystemClock.elapsedRealtime, so the measured time is not affected by
     * wall-clock changes; onPause adds each resumed interval to timeSpentMillis.
     */
    private var resumeTimestamp = 0L
    private var timeSpentMillis = 0L

    /**
     * Assigned in onCreate right after the item is resolved; logItemViewed and the page callbacks
     * read it only when currentItem is set, which happens on that same path.
     */
    lateinit var navFrom: String
    private var openedFromBriefing = false
    /**
     * Set only for image items; finish then replaces the exit animation with a fade.
     */
    private var usesFadeTransition = false

    private val backButton: View by bindActivityView(R.id.detail_action_back)
    private val sourceDomainTextView: TextView by bindActivityView(R.id.detail_source_domain)
    private val readerViewButton: ImageView by bindActivityView(R.id.detail_action_reader_mode)
    private val overflowButton: ImageView by bindActivityView(R.id.detail_action_overflow)
    private val progressBar: ProgressBar by bindActivityView(R.id.detail_loading_progress)

    private val adContainerView: ViewGroup by bindActivityView(R.id.detail_ad_container)
    /**
     * Read from the launch intent, -1 when the extra is absent; passed unchanged to every usage
     * event for the item.
     */
    private var carouselPosition = -1
    /**
     * When true, setupBannerAdView never shows a banner; also passed into the usage events.
     */
    private var extraItemPromoted = false
    /**
     * Lazy, so the repository is read on first use; a null value means placed ads are never
     * refreshed.
     */
    private val refreshInterval by lazy {
        adsRepository.detailAdRefreshInterval2
    }

    private var adView: AdManagerAdView? = null
    private val coreActionsBar: CoreActionsBar by bindActivityView(R.id.detail_core_actions_bar)

    private var contentController: ArticleViewController? = null

    /**
     * Updated by onPageStart; false once the web view has navigated away from the item's own URL,
     * which zeroes the counts in the core actions bar and hides the save-image option.
     */
    private var viewingOriginalUrl = true

    /**
     * Registered on currentItem in onCreate and removed in onDestroy; the update is posted to the
     * bar so it runs on the UI thread after the commentary callback returns, using the latest
     * currentItem and viewingOriginalUrl.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            coreActionsBar.post { updateCoreActions(currentItem, viewingOriginalUrl) }
        }
    }

    private val webViewListener = object : ArticleViewController.ProgressListener {
        private val progressListener = ProgressEndListener(this@DetailActivity)

        override fun onProgressReset() {
            progressBar.progress = 0
        }

        override fun onProgressChanged(newProgress: Int) {
            // Each progress report starts a new 100 ms decelerating animation from the bar's
            // current value to the new one, for example from 40 to 70, instead of jumping.
            val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", newProgress)
            progressAnimator.duration = 100
            progressAnimator.interpolator = DecelerateInterpolator()
            progressAnimator.addListener(progressListener)
            progressAnimator.start()
        }
    }

    /**
     * When an animation ends with the bar at 100, the bar is reset to 0, so a finished load leaves
     * it empty instead of full.
     */
    private class ProgressEndListener(val activity: DetailActivity) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            if (activity.progressBar.progress == 100) {
                activity.progressBar.progress = 0
            }
        }
    }

    /**
     * Queries one banner and swaps it into adContainerView; it calls itself after refreshInterval,
     * so it keeps rotating ads for as long as queries succeed.
     */
    private suspend fun queryAndPlaceAd(
        adQueryConfig: AdQueryConfig,
        section: Section?,
        item: FeedItem?,
        containerWidthDp: Int
    ) {
        if (log.isEnabled) {
            Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[queryAndPlaceAd] querying ad...")
        }

        // Targeting is only built when there is an item; otherwise null is passed to the query.
        val gcpTargeting = item?.let { AdTargeting.forItem(it, FlipboardManager.getInstance3().isOptimizePageEnabled()) }
        // A null result means no ad was returned for this query.
        val adView = adsRepository.queryAd(
            this,
            adQueryConfig,
            section,
            item,
            containerWidthDp,
            50,
            false,
            gcpTargeting,
            adPositionCounter++
        )
        // The previous ad is destroyed and the container cleared before the new one is added, so
        // the container holds at most one ad view.
        if (adView != null) {
            this.adView?.let {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[queryAndPlaceAd] removing previous ad")
                }
                it.destroy()
                adContainerView.removeAllViews()
            }
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[queryAndPlaceAd] placing new ad")
            }
            this.adView = adView
            adContainerView.addView(adView)

            // Only a successful placement schedules the next query; a failed refresh keeps the
            // current ad on screen and ends the cycle. The pending delay runs in lifecycleScope,
            // so it is cancelled when the activity is destroyed.
            refreshInterval?.let {
                lifecycleScope.launch {
                    if (log.isEnabled) {
                        Log.d(
                            if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[queryAndPlaceAd] scheduling refresh after ${it}ms"
                        )
                    }
                    delay(it)
                    queryAndPlaceAd(adQueryConfig, section, item, containerWidthDp)
                }
            }
        } else if (this.adView == null) {
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[queryAndPlaceAd] ad query failed")
            }
            // only hide if we don't have an ad currently
            adContainerView.visibility = View.GONE
        }
    }

    /**
     * Builds the query config from the section and its ad unit with a single 320x50 size, then
     * either shows the container and waits for its width, or hides it.
     */
    private fun setupBannerAdView(section: Section, item: FeedItem?) {
        val gamAdUnit = AdRequestHelper.getGamAdUnit(section)
        val adQueryConfig = AdQueryConfig(
            section.remoteId,
            gamAdUnit?.unit_id,
            FlipboardManager.getInstance3().isOptimizePageEnabled(),
            listOf(BannerSize._320x50),
        )
        // Promoted items never get a banner, whatever the repository decides.
        if (!extraItemPromoted && adsRepository.shouldLoadDetailBannerAd(adQueryConfig)) {
            adContainerView.visibility = View.VISIBLE
            // The container width is only known after layout; the listener removes itself first so
            // the query runs once. For example a 1080 px wide container at density 3.0 gives 360
            // dp.
            adContainerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    val containerWidthDp =
                        (adContainerView.width / resources.displayMetrics.density).toInt()
                    lifecycleScope.launch {
                        queryAndPlaceAd(adQueryConfig, section, item, containerWidthDp)
                    }
                }
            })
        } else {
            adContainerView.visibility = View.GONE
        }
    }

    /**
     * Returns the view that shows the content, or null when there is neither an item nor a URL. It
     * uses findViewById, so setContentView must have run first.
     */
    private fun loadContent(itemToLoad: FeedItem?, urlToLoad: String?): View? {
        if (itemToLoad == null && urlToLoad == null) return null
        // Image items disable horizontal swiping, fade on exit and close on a single tap; the ad
        // container gets a black background to match.
        if (itemToLoad != null && itemToLoad.isImage) {
            swipeEnabled = false
            usesFadeTransition = true
            val imageView = ImageDetailView(this, section, itemToLoad)
            imageView.setOnSingleTapListener { finish() }
            val imageContainer = findViewById<ViewGroup>(R.id.detail_content_container_image)
            imageContainer.addView(imageView)
            imageContainer.setVisibility(View.VISIBLE)
            adContainerView.setBackgroundResource(R.color.true_black)
            return imageView
        } else {
            val contentWebView = findViewById<FLWebView>(R.id.detail_content_container_web)
            contentWebView.setVisibility(View.VISIBLE)

            // When both are given, the URL wins over the item, and the item is not passed to the
            // controller.
            contentController = if (urlToLoad != null) {
                ArticleViewController(this, contentWebView, section, createReaderCallback()).apply {
                    loadUrl(urlToLoad)
                }
            } else {
                ArticleViewController(
                    this,
                    contentWebView,
                    section,
                    itemToLoad,
                    createReaderCallback()
                )
            }
            adContainerView.setBackgroundResource(R.color.dark_mode_surface)
            progressBar.setVisibility(View.VISIBLE)

            // Progress from the controller drives the animated bar through webViewListener.
            contentController?.setProgressListener(webViewListener)

            // When opened from a briefing, repeated vertical overscroll dismisses the detail view
            if (openedFromBriefing) {
                contentController?.webView?.overScrollListener = object :
                    FLWebView.OverScrollListener {

                    // Kept per listener object, so each page load path in this activity has its
                    // own count.
                    private var overscrollCount = 0

                    override fun onOverScrolled2(
                        scrollX: Int,
                        scrollY: Int,
                        clampedX: Boolean,
                        clampedY: Boolean
                    ) {
                        if (clampedY) {
                            // Five clamped vertical overscroll callbacks in a row close the
                            // activity; any unclamped callback resets the count to 0.
                            if (++overscrollCount >= 5) {
                                finish()

                                // A clamped scrollY of 0 means the page was pulled past its top,
                                // so the view slides out downward; otherwise it was pushed past
                                // the bottom and slides out upward.
                                if (scrollY == 0) {
                                    overridePendingTransition(
                                        R.anim.stay,
                                        R.anim.slide_out_to_bottom
                                    )
                                } else {
                                    overridePendingTransition(R.anim.stay, R.anim.slide_out_to_top)
                                }
                            }
                        } else {
                            overscrollCount = 0
                        }
                    }
                }
            }
            return contentWebView
        }
    }

    /**
     * Reports only the current item, or null when there is none.
     */
    override fun getItemsForReport(): List<FeedItem>? =
        currentItem?.let { listOf(it) }

    override fun getSection(): Section? {
        return section
    }

    override fun getScreenName(): String {
        return "item"
    }

    /**
     * Builds the overflow popup from the current page and item; each entry is added only when the
     * data it needs is present.
     */
    private fun showOverflowMenu(anchorView: View) {
        val popup = OverflowMenu(this, anchorView)
        val item = currentItem
        // Prefers the URL the web view is on now and falls back to the item's source URL, so after
        // navigating inside the page, view-on-web opens that page.
        val url = contentController?.currentUrl ?: item?.sourceURL
        if (!url.isNullOrBlank()) {
            popup.addItemById(R.string.view_on_web_popover) {
                WebActions.openUrl(this, Uri.parse(url))
                if (item != null) {
                    val event = UsageEventFactory.create(
                        UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.tap_view_on_web,
                        section,
                        item,
                        item.service
                    )
                    event.set(UsageEvent.CommonEventData.nav_from, "detail")
                    event.submit()
                }
            }
        }

        if (item != null) {
            // Saving is only offered while the web view still shows the item's own URL.
            if (viewingOriginalUrl && item.isImageSaveable()) {
                popup.addItemById(R.string.save_image_to_device) {
                    ItemShare.saveImageToDevice(this, item, section)
                }
            }

            section?.let { section ->
                if (!openedFromBriefing) {
                    // && binds tighter than ||, so the entry appears when the item can be muted,
                    // or when the topic locale matches and the section is unflippable.
                    if (item.canMute || FlipboardManager.getInstance3()
                            .matchesTopicLocale() && section.isUnflippable()
                    ) {
                        popup.addItemById(R.string.show_less_like_this) {
                            (ItemOverflowMenu.showLessMenu(
                                this,
                                item,
                                section,
                                ItemOverflowMenu.getReasonText(this, item, section, "detail"),
                                "detail"
                            ))
                        }
                    }
                }
                // Reporting needs a section and is hidden for views opened from a briefing.
                if (!openedFromBriefing) {
                    popup.addItemById(R.string.flag_inappropriate) {
                        (ItemOverflowMenu.showReportMenu(this, item, section, "detail"))
                    }
                }
            }
        }
        popup.show()
    }

    /**
     * Submits one item_viewed event with foreground time minus page load time. For example 8000 ms
     * spent and a 1500 ms load report 6500 ms.
     */
    private fun logItemViewed(item: FeedItem?) {
        item ?: return
        val loadTime = contentController?.webViewClient?.getLoadTime() ?: 0L
        var timeSpent = timeSpentMillis - loadTime
        // more than 12 hours or below 0 can't be accurate: report it and log 0 instead
        if (timeSpent > 43_200_000L || timeSpent < 0) {
            logNonFatal(
                IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"),
                "time_spent=$timeSpent"
            )
            timeSpent = 0L
        }
        UsageEventFactory.submitItemViewed(
            item,
            section,
            firstViewPending,
            1,
            0,
            timeSpent,
            navFrom,
            null,
            readerModeEnabled,
            carouselPosition,
            extraItemPromoted
        )
        // Resets the counters so any later call measures a fresh interval starting now.
        firstViewPending = false
        timeSpentMillis = 0L
        resumeTimestamp = SystemClock.elapsedRealtime()
    }

    /**
     * Copies the item's state into the core actions bar; called at creation, on each page start
     * and on each commentary change.
     */
    private fun updateCoreActions(item: FeedItem?, isViewingOriginalUrl: Boolean) {
        val coreActionStates = coreActionsBar.coreActionStates
        val isUnflippable = section?.isUnflippable() == true
        item?.commentary?.let {
            // Counts are only written when commentary exists, otherwise the previous counts stay;
            // off the original URL all three are shown as 0.
            coreActionStates.like.count = if (isViewingOriginalUrl) it.likeCount(isUnflippable) else 0
            coreActionStates.comment.count = if (isViewingOriginalUrl) it.commentCount() else 0
            coreActionStates.share.count = if (isViewingOriginalUrl) it.shareCount(isUnflippable) else 0
        }
        coreActionsBar.coreActionStates.like.isSelected = isViewingOriginalUrl && item?.isLiked == true
        coreActionStates.like.isEnabled =
            isViewingOriginalUrl && item?.isLikeableByUser(
                FlipboardManager.getInstance3().user
            ) == true
        coreActionStates.like.isVisible = !isUnflippable
        // Unlike the other like fields, isPressed ignores viewingOriginalUrl and only checks for a
        // likeable item from the service "activity".
        coreActionStates.like.isPressed = item != null && item.isLikeable && item.service == "activity"
        coreActionStates.comment.isEnabled = isViewingOriginalUrl
        // With no item, share and flip stay enabled, which lets a bare URL be shared or flipped.
        coreActionStates.share.isEnabled = item?.canShareLink ?: true
        coreActionStates.share.isVisible = !isUnflippable
        coreActionStates.flip.isEnabled = item?.canShareUrl() ?: true
    }

    /**
     * Image items hide the button; otherwise it is shown and its tint marks the state, white_75
     * when enabled and white_30 when disabled.
     */
    private fun updateReaderButton(isEnabled: Boolean) {
        if (currentItem?.isImage == true) {
            readerViewButton.visibility = View.GONE
        } else {
            readerViewButton.visibility = View.VISIBLE

            readerViewButton.isEnabled = isEnabled
            readerViewButton.setImageResource(R.drawable.ic_blnc_reader)
            ViewUtils.setImageTint(
                readerViewButton,
                ViewUtils.getColor(
                    this,
                    if (isEnabled) R.color.white_75 else R.color.white_30
                )
            )
        }
    }

    private fun markItemRead(item: FeedItem?, section: Section?) {
        // Only readable items that are still unread are marked.
        if (item != null && item.canRead && !item.isRead) {
            FlipboardManager.getInstance3().markItemRead(section, item)
            FlipboardManager.getInstance3().markItemRead(section, null)
        }
    }

    /**
     * Creates a new listener for each ArticleViewController; it updates the top bar and core
     * actions on navigation and submits the page usage events.
     */
    private fun createReaderCallback() = object : FlipboardWebViewClient.WebPageListener {
        override fun onPageStart(url: String, isOriginalUrl: Boolean) {
            // toHttpUrlOrNull gives null for non-http(s) URLs, which leaves the domain text empty.
            sourceDomainTextView.text = url.toHttpUrlOrNull()?.host
            // Each new page starts with the reader button disabled until onVisibilityChanged
            // reports whether reader mode is possible.
            updateReaderButton(false)

            viewingOriginalUrl = isOriginalUrl
            updateCoreActions(currentItem, isOriginalUrl)
        }

        override fun onVisibilityChanged(isReaderDocumentValid: Boolean) {
            readerDocumentValid = isReaderDocumentValid
            // The button is enabled only when the page can be shown in reader mode and the reader
            // feature is on.
            updateReaderButton(isReaderDocumentValid && ReaderViewEducation.isReaderEnabled())
            ReaderViewEducation.showIfNeeded(this@DetailActivity, readerViewButton)
        }

        // Logged as link_webenter once the page is ready; also refreshes the item's last-viewed
        // entry.
        override fun onPageReady() {
            val item = currentItem
            if (item != null) {
                val e = UsageEventFactory.createItemEvent(
                    item,
                    section,
                    navFrom,
                    null,
                    carouselPosition,
                    extraItemPromoted
                )
                e.event_category = UsageEvent.EventCategory.general
                e.event_action = UsageEvent.EventAction.link_webenter
                e.submit()

                ViewHistoryHelper.updateLastViewed(item)
            }
        }

        // Logged as link_webview with the recorded load time in time_spent.
        override fun onLoadTimeRecorded(timeSpent: Long) {
            val item = currentItem
            if (item != null) {
                val e = UsageEventFactory.createItemEvent(
                    item,
                    section,
                    navFrom,
                    null,
                    carouselPosition,
                    extraItemPromoted
                )
                e.event_category = UsageEvent.EventCategory.general
                e.event_action = UsageEvent.EventAction.link_webview
                e.set(UsageEvent.CommonEventData.time_spent, timeSpent)
                e.submit()

                ViewHistoryHelper.updateLastViewed(item)
            }
        }
    }

    /**
     * Each early exit below calls finish and returns before the layout or listeners are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }

        // A restored state older than itemStateRestoreMaximumAgeIntervalMillis closes the
        // activity. For example, with a limit of 3,600,000 ms, state saved two hours earlier is
        // rejected.
        if (savedInstanceState != null) {
            val stateSavedTimestamp = savedInstanceState.getLong("state_saved_timestamp")
            if (stateSavedTimestamp > 0) {
                val time = System.currentTimeMillis() - stateSavedTimestamp
                if (time > ConfigLoader.getConfig().itemStateRestoreMaximumAgeIntervalMillis) {
                    if (log.isEnabled) {
                        Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "exiting, past max restore time")
                    }
                    finish()
                    return
                }
            }
        }

        val sectionId = intent.getStringExtra("extra_section_id")
        if (sectionId != null) {
            section = FlipboardManager.getInstance3().user.getSectionById(sectionId)
        }

        val extrasBundle = intent.extras
        // With no section, the activity only continues when the extras hold more than one entry,
        // for example a URL to open.
        if (section == null && (extrasBundle == null || extrasBundle.size() <= 1)) {
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "exiting, no section present")
            }
            finish()
            return
        }

        // Closes with a toast when there is no Wi-Fi and the mobile data setting is "disabled".
        if (!FlipboardManager.getInstance3().networkManager.isWifiConnected()
            && FlipboardManager.getInstance3().networkManager.getMobileDataSetting() == "disabled"
        ) {
            ViewUtils.showToast(this, R.string.network_not_available)
            finish()
            return
        }

        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing)
        extraItemPromoted = intent.getBooleanExtra("extra_item_promoted", false)
        carouselPosition = intent.getIntExtra(
            "position_in_round_up_item_carousel",
            -1
        )
        val openedFromWidget = intent.getBooleanExtra("extra_opened_from_widget", false)
        // Opens from the widget are never counted as launched by Flipboard.
        launchedByFlipboard = launchedByFlipboard && !openedFromWidget

        val currentItemId = intent.getStringExtra("extra_current_item")
        // Looks up the item in the section and uses its original; if not found, it falls back to
        // the JSON saved by onSaveInstanceState and adds that item back into the section.
        section?.let {
            currentItem = it.findItemById(currentItemId)
                ?.let { sectionItem -> sectionItem.findOriginal() }
                ?: savedInstanceState?.getString("state_item_json")
                    ?.let { stateItemJson ->
                        val itemFromSavedInstanceState =
                            JsonUtils.fromJson(stateItemJson, FeedItem::class.java)
                        if (itemFromSavedInstanceState != null) {
                            // add the restored item to the section
                            it.addItems(listOf(itemFromSavedInstanceState))
                        }
                        itemFromSavedInstanceState
                    }
            if (!launchedByFlipboard && openedFromWidget) {
                UsageEventFactory.logWidgetItemOpened(intent, it.remoteId, currentItemId, currentItem)
            }
        }

        navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"

        // When no item was found, a placeholder item with the requested id, and the referring ad
        // if its id is positive, is used only for marking read and logging; currentItem stays
        // null.
        val item = (currentItem
            ?: FeedItem("synthetic-client-unknown-item-type").apply {
                id = currentItemId
                val referringAdId = intent.getIntExtra("extra_referring_ad_id", 0)
                if (referringAdId > 0) {
                    this.adHolder = AdManager.PlacedAd(Ad().apply {
                        ad_id = referringAdId
                        ad_type = intent.getStringExtra("extra_referring_ad_type")
                    })
                }
            }).also { markItemRead(it, section) }

        UsageEventFactory.logItemOpened(
            item,
            section,
            navFrom,
            null,
            ColorUtils.getSource(this),
            carouselPosition,
            extraItemPromoted
        )

        ViewHistoryHelper.updateLastViewed(item)

        // The layout depends on the hide-on-scroll setting and must be set before loadContent
        // looks up its containers.
        setContentView(
            View.inflate(
                this,
                if (FeatureSettingsFragment.isDetailViewHideOnScroll()) R.layout.detail_container_hide_on_scroll else R.layout.detail_container,
                null
            )
        )

        // Only currentItem is passed, never the placeholder, so without a real item the activity
        // needs a URL extra to show anything.
        val detailView = loadContent(currentItem, intent.getStringExtra("detail_open_url"))
        // Neither an item nor a URL to show
        if (detailView == null) {
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "exiting, can't find a fitting detailview")
            }
            logNonFatal(
                IllegalStateException("can't find a fitting detailview"),
                "section is $section, item id is ${currentItem?.id}, extras: $extrasBundle"
            )

            // Widget opens that fail start the app's launch screen, so the user does not land on
            // nothing.
            if (openedFromWidget) {
                val launchIntent = LaunchActivity.createIntent(this, navFrom)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(launchIntent)
            }
            finish()
            return
        }

        backButton.setOnClickListener { onBackPressed() }

        // The reader button starts disabled until the first page reports whether reader mode is
        // possible.
        updateReaderButton(false)
        readerViewButton.setOnClickListener {
            readerModeEnabled = true
            contentController?.enterReaderMode()

            val currentItem = currentItem
            if (currentItem != null) {
                val event = UsageEventFactory.create(
                    UsageEvent.EventCategory.general,
                    UsageEvent.EventAction.tap_action, section, currentItem, currentItem.service
                )
                event.set(UsageEvent.CommonEventData.nav_from, "detail")
                event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                event.submit()
            }
        }

        overflowButton.setOnClickListener {
            showOverflowMenu(it)
        }

        // The bar's source type follows the item's account service, defaulting to "flipboard" when
        // there is no item.
        coreActionsBar.coreActionStates.sourceType =
            ServiceType.fromServiceId(
                currentItem?.getAccountService() ?: "flipboard"
            )
        coreActionsBar.centerAllActions = FlipboardManager.getInstance3().isTablet()
        coreActionsBar.backgroundAlwaysDark = true
        // Routes core action taps; like, comment, external repost and boost need an item, while
        // flip and share can fall back to the web view's current URL.
        coreActionsBar.onCoreActionClick = { action, isLongPress, isFlipped ->
            val navParams = SectionNavParams(this@DetailActivity, section, "detail")
            when (action) {
                SocialAction.LIKE -> {
                    currentItem?.let {
                        // A flipped like on an "activity" item shows a dialog instead; a long
                        // press posts a like with a comment, and a tap toggles the like.
                        if (isFlipped && it.service == "activity") {
                            FeedActionsHandler.showLikeUnfederatedDialog(this@DetailActivity)
                        } else if (isLongPress) {
                            FeedActionsHandler.postLike(
                                navParams,
                                CommentsDisplayOptions.CommentsDisplayItemOptions(it)
                            )
                        } else {
                            FeedActionsHandler.likeItem(
                                navParams, FeedItemViewHolder.FeedItemHolder(it, itemView = contentView)
                            )
                        }
                    }
                }
                SocialAction.COMMENT -> {
                    currentItem?.let {
                        FeedActionsHandler.handleComment(
                            navParams,
                            CommentsDisplayOptions.CommentsDisplayItemOptions(it)
                        )
                    }
                }
                SocialAction.FLIP -> {
                    val currentFlippableItem = currentItem
                    val articleUrl = contentController?.currentUrl
                    // A long press starts a comment; on an image or on the item's own URL the item
                    // is flipped; on any other page only that URL is flipped.
                    if (isLongPress && currentFlippableItem != null) {
                        FeedActionsHandler.postComment(
                            navParams,
                            CommentsDisplayOptions.CommentsDisplayItemOptions(currentFlippableItem)
                        )
                    } else if (currentFlippableItem != null && (currentFlippableItem.isImage || articleUrl == currentFlippableItem.webUrl)) {
                        FeedActionsHandler.openInfo(
                            navParams,
                            FeedActionInfo.ItemInfo(
                                currentFlippableItem,
                                topicName = currentFlippableItem.topicName
                            )
                        )
                    } else if (articleUrl != null) {
                        UsageEventFactory.createUrlFlipEvent(section, null, "detail").submit()
                        FeedActionsHandler.openInfo(navParams, FeedActionInfo.UrlInfo(articleUrl))
                    }
                }
                SocialAction.SHARE -> {
                    FeedActionsHandler.share2(
                        navParams,
                        CoreActionSource.ItemSource(
                            if (currentItem?.isImage == true || contentController?.currentUrl == currentItem?.webUrl) currentItem
                                ?: FeedItem()
                            else {
                                FeedItem().apply {
                                    sourceURL = contentController?.currentUrl
                                }
                            }
                        )
                    )
                }
                SocialAction.EXTERNAL_REPOST -> currentItem?.let { feedItem ->
                    FeedActionsHandler.openInfo(
                        navParams, FeedActionInfo.ItemInfo(
                            feedItem,
                            feedItem.service,
                            feedItem.topicName
                        )
                    )
                }
                SocialAction.MASTODON_BOOST -> {
                    currentItem?.let {
                        FeedActionsHandler.mastodonBoost(navParams, FeedItemContainer(it))
                    }
                }
            }
        }
        // Starts from the original URL state; later page starts update it through onPageStart.
        updateCoreActions(currentItem, true)
        currentItem?.apply {
            addObserver(commentaryObserver)

            // Open the comments right away when the intent asks for it
            val user = FlipboardManager.getInstance3().user
            // Comments open at launch only for signed-in users whose intent asks for it.
            if (!user.isAnonymous() && intent.getBooleanExtra("extra_open_social_card", false)) {
                FeedActionsHandler.handleComment(
                    SectionNavParams(this@DetailActivity, this@DetailActivity.section, navFrom),
                    CommentsDisplayOptions.CommentsDisplayItemOptions(this)
                )
            }
        }

        // No section means no banner.
        section?.let { setupBannerAdView(it, currentItem) }

        HappyUserTracker.recordDetailView()
        AuthManager.onActivityCreated(this)
    }

    /**
     * The saved JSON and timestamp are what onCreate uses to restore the item and to reject state
     * that is too old.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        currentItem?.let {
            outState.putString("state_item_json", JsonUtils.toJson(it))
        }
        outState.putLong("state_saved_timestamp", System.currentTimeMillis())
    }

    override fun onDetachedFromWindow() {
        FlipboardManager.getInstance3().markItemRead(section, null)
    }

    /**
     * Reports section time before finishing: activeTime plus the current resumed interval if one
     * is running. For example 30,000 ms active and resumed 10,000 ms ago report 40,000 ms.
     */
    override fun finish() {
        section?.let {
            val timeSpent = if (resumedAt > 0L) {
                activeTime + (System.currentTimeMillis() - resumedAt)
            } else {
                activeTime
            }
            SectionViewUsageTracker.timeSpentBus.post(SectionTimeSpent(it.remoteId, timeSpent))
        }

        setResult(3, Intent())
        super.finish()

        // Set after super.finish so the fade replaces the exit animation of image views.
        if (usesFadeTransition) {
            overridePendingTransition(0, R.anim.fade_out)
        }
    }

    /**
     * Before each touch, horizontal swiping is allowed only when there is no web view, the page is
     * not scrolled sideways, or more than one finger is down. An IllegalArgumentException from
     * dispatch is logged and the event is treated as not handled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        contentController?.let {
            // Disable horizontal swiping if web page is scrolled horizontally from initial position
            swipeEnabled = it.webView == null || it.webView?.scrollX == 0 || ev.pointerCount > 1
        }
        try {
            return super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            log.error(e)
        }
        return false
    }

    /**
     * The ad and observer are released first; the item_viewed event is logged after
     * super.onDestroy, using the time summed by onPause; the web view is then pointed at
     * about:blank.
     */
    override fun onDestroy() {
        adView?.destroy()
        adView = null
        currentItem?.removeObserver(commentaryObserver)
        super.onDestroy()
        logItemViewed(currentItem)

        contentController?.webView?.loadUrl("about:blank")
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()

        // Adds the interval since the last onResume to the foreground time read by logItemViewed.
        timeSpentMillis += SystemClock.elapsedRealtime() - resumeTimestamp

        contentController?.webViewClient?.markPaused()

        // For users listed in debugUsers, each pause records a Crashlytics breadcrumb when offline
        // and a non-fatal report.
        val debugUsers = ConfigLoader.getConfig().debugUsers
        if (debugUsers.contains(FlipboardManager.getInstance3().user.uid)) {
            // Check if device offline
            if (!FlipboardManager.getInstance3().networkManager.isConnected()) {
                FirebaseCrashlytics.getInstance().log("Detail Activity - Device is offline")
            }
            logNonFatal(
                RuntimeException("Pausing Detail Activity"),
                "Check the breadcrumbs"
            )
        }
    }

    override fun onResume() {
        super.onResume()

        // Starts a new interval for onPause and tells the web view client it is resumed.
        resumeTimestamp = SystemClock.elapsedRealtime()
        contentController?.webViewClient?.markResumed()

        // Posted to the content view so the consent check runs after the current UI work.
        contentView.post { ConsentManager.tryRetrieveConsentStatus(this@DetailActivity) }

        adView?.resume()
    }

    /**
     * Back first goes to the web view's own history, then removes the fragment found for the top
     * back-stack entry, and only then closes the activity.
     */
    override fun onBackPressed() {
        val webView = contentController
        if (webView?.handleBackPressed() == true) {
            return
        }

        if (supportFragmentManager.backStackEntryCount > 0) {
            val entry = supportFragmentManager.getBackStackEntryAt(
                supportFragmentManager.backStackEntryCount - 1
            )
            val fragment = supportFragmentManager.findFragmentById(entry.id)
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
                supportFragmentManager.executePendingTransactions()
                return
            }
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies fullscreen mode after each configuration change.
        applyFullscreen()
    }
}
