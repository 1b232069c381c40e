/*
 * Builds a screen that shows one section feed at a time, optionally under a bar of subsection
 * tabs. onCreate refreshes the root section and receives the resulting sections through a
 * PublishSubject. From the first section's sidebar group whose render hints include "tabs", it
 * takes the tab links and shows the first link's section through showSection, using either the
 * scrolling SectionLayout or the flip-based SectionView. When there are no links, or when saved
 * state exists, it shows the supplied section alone. showSection keeps exactly one delegate in
 * loadingDelegate, the ReturnToTopListener members forward to it, and isActive and parcelHolder
 * carry over each time the delegate is swapped.
 */
package flipboard.space

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxjava3.functions.Consumer
import com.flipboard.data.models.ValidSectionLink
import text.applySchedulers
import flipboard.gui.FeatureFlags as TopicSpaceFeature
import ads.reporting.ReturnToTopListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SwipeRefreshView
import flipboard.gui.section.SectionView
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigLoader
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ui.packages.SectionLayout
import observers.EmptyConsumer
import rx.LifecycleBinder
import app.prefs.ViewUtils
import ads.reporting.UsageEventFactory
import ads2.AppRestarter
import ads2.SectionSettings
import ads2.logNonFatal
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Controller for managing a topic space. A topic space is a section page with a bar of subsection
 * tabs. The set of subsections (tabs) is taken from the root section's sidebar group that is
 * rendered as tabs.
 *
 * In the home carousel the subsections bar is shown without an underline, below the carousel title bar.
 */
class TopicSpaceController : ReturnToTopListener {

    /**
     * Root view, inflated without a parent in the constructor; the annotation silences the lint
     * warning about that null root. getTopicSpaceView hands it to the caller to attach.
     */
    @SuppressLint("InflateParams")
    private val topicSpaceView: ViewGroup
    private val activity: FlipboardActivity
    private val sectionContainer: ViewGroup
    private val subsectionsBar: TopicSpaceSubsectionsBar
    private val loadingProgress: ProgressBar
    private val parcelHolder: ParcelHolder

    /**
     * Root section given by the caller: onCreate refreshes it, and it is shown on its own when no
     * tab links are found. currentSection tracks what is actually on screen.
     */
    override val section: Section
    private val model: SectionSettings
    private val navFrom: String
    private val navFromSection: Section?
    private val navFromItem: FeedItem?
    private val launchedFromOtherApp: Boolean
    /**
     * Controls the bar's underline and top margin, and selects the onCreate path that keeps the
     * bar visible and waits for it to be laid out.
     */
    private val isInHomeCarousel: Boolean
    private val openSocialCard: Boolean
    /**
     * When true, each new SectionView's flip view goes to the activity as soon as it is created.
     * Otherwise onPageSelected registers it only once a page after the first is selected.
     */
    private val enabledPageFlipOnFirstPage: Boolean
    /**
     * Receives true while the flip view is away from its first page and false once it is back
     * there.
     */
    private val onFlipOpenStateChanged: ((Boolean) -> Unit)?

    private val topOffset: Int
    /**
     * The delegate currently shown, either a SectionLayout or a SectionView; it is null until the
     * first showSection. Every forwarding member returns a default while it is null.
     */
    private var loadingDelegate: ReturnToTopListener? = null
    /**
     * Compared in showSection, so asking for the section already shown returns to the top instead
     * of rebuilding the view.
     */
    private var currentSection: Section? = null
    /**
     * Stored so that a delegate created later in showSection starts with the latest active state.
     */
    private var isActive: Boolean = false
    /**
     * Read once at construction; supportsUndo returns it, and onCreate uses it to pick the
     * scrolling UI.
     */
    private val isTopicSpaceEnabled: Boolean

    /**
     * Current vertical translation of the subsections bar, kept between minus the bar height and
     * 0.
     */
    private var scrollOffset = 0f
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // With a bar height of 120: from 0, scrolling down by dy=50 gives -50; a further
            // dy=100 would give -150 and is clamped to -120 (fully hidden); scrolling up by dy=-30
            // then gives -90.
            val newScrollOffset = (scrollOffset - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
            scrollOffset = newScrollOffset
            subsectionsBar.translationY = newScrollOffset
        }
    }

    /**
     * Only inflates and wires views here; no feed is loaded until onCreate. The
     * enabledpadPageFlipOnFirstPage argument is stored as enabledPageFlipOnFirstPage.
     */
    constructor(
            activity: FlipboardActivity,
            model: SectionSettings,
            section: Section,
            navFrom: String,
            navFromSection: Section? = null,
            navFromItem: FeedItem? = null,
            launchedFromOtherApp: Boolean,
            isInHomeCarousel: Boolean,
            openSocialCard: Boolean = false,
            topOffset: Int,
            enabledpadPageFlipOnFirstPage: Boolean,
            onFlipOpenStateChanged: ((Boolean) -> Unit)? = null
    ) {
        this.activity = activity
        this.model = model
        this.section = section
        this.navFrom = navFrom
        this.navFromSection = navFromSection
        this.navFromItem = navFromItem
        this.launchedFromOtherApp = launchedFromOtherApp
        this.isInHomeCarousel = isInHomeCarousel
        this.openSocialCard = openSocialCard
        this.enabledPageFlipOnFirstPage = enabledpadPageFlipOnFirstPage
        this.onFlipOpenStateChanged = onFlipOpenStateChanged
        this.topOffset = topOffset
        this.topicSpaceView = LayoutInflater.from(activity).inflate(R.layout.topic_space, null) as ViewGroup
        this.sectionContainer = topicSpaceView.findViewById(R.id.topic_space_section_container)
        this.subsectionsBar = topicSpaceView.findViewById(R.id.topic_space_subsections_bar)
        // The underline appears only outside the home carousel.
        this.subsectionsBar.setShowUnderline(!isInHomeCarousel)
        this.loadingProgress = topicSpaceView.findViewById(R.id.topic_space_loading)
        this.parcelHolder = ParcelHolder()

        if (isInHomeCarousel) {
            // Add top margin to accommodate the fixed title bar in carousel.
            val params = subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
            subsectionsBar.layoutParams = params
        }
        val progressSpinner = loadingProgress.indeterminateDrawable
        // Tints the indeterminate spinner drawable with the brand red color.
        ViewUtils.tintDrawable(progressSpinner, ViewUtils.getColor(activity, R.color.brand_red))
        this.isTopicSpaceEnabled = TopicSpaceFeature.isEnabled()
    }

    fun getTopicSpaceView(): ViewGroup {
        return topicSpaceView
    }

    /**
     * isSpace marks a section belonging to this topic space: the root section is passed to the
     * delegate and the bar scroll listener is wired. isUserSelected changes the nav source to
     * "subtab". useScrollingUi picks SectionLayout over SectionView. savedState is used only by
     * the SectionView path.
     */
    private fun showSection(section: Section, isSpace: Boolean, isUserSelected: Boolean, useScrollingUi: Boolean, savedState: Bundle?, subsections: List<ValidSectionLink>?) {

        if (currentSection != section) {
            currentSection = section
            // Remove current section's view.

            sectionContainer.removeAllViews()
            // The old delegate is deactivated and destroyed before its replacement is built, so
            // only the new delegate stays active.
            loadingDelegate?.onActiveChanged(false, false)
            loadingDelegate?.onDestroy()

            var newDelegate: ReturnToTopListener
            val view: View
            if (useScrollingUi) {
                // Runs while loadingDelegate still holds the previous delegate. The listener is
                // detached from the old layout, and the bar is reset and slid back into view over
                // 200 ms, so the new feed starts with the bar shown.
                if (isSpace && subsectionsBar.isSubsectionBarVisible) {
                    val prevLayout = loadingDelegate as? SectionLayout
                    prevLayout?.removeScrollListener(scrollListener)
                    scrollOffset = 0f

                    subsectionsBar.animate().translationY(0f).setDuration(200).start()
                }

                // Receives subsectionsBar.height, which is 0 before the bar is laid out. This is
                // why the carousel path in onCreate waits for layout before calling here. Its tab
                // callback routes through openSubsectionLink.
                val layout = SectionLayout(
                        activity,
                        model,
                        section,
                        if (!isUserSelected) navFrom else "subtab",
                        launchedFromOtherApp,
                        isInHomeCarousel,
                        subsectionsBar.height,
                        { openSubsectionLink(section, subsections, it) },
                        if (isSpace) this.section else null,
                        subsections,
                        parcelHolder,
                        navFromSection,
                        navFromItem
                )

                newDelegate = layout
                // The scrolling path always starts fresh, ignoring savedState.
                layout.onCreate(null)

                // The bar follows scrolling only for topic-space sections while the bar is
                // visible.
                if (isSpace && subsectionsBar.isSubsectionBarVisible) {
                    layout.addScrollListener(scrollListener)
                }

                view = layout.rootView
            } else {
                // This local, which shadows the field, is the previous SectionView, if any. Its
                // flip listeners are removed so they stop calling this controller.
                val currentSection = loadingDelegate as? SectionView
                currentSection?.flipView?.let {
                    it.removeFlipProgressListener(::onFlipProgressChanged)
                    it.removePageSelectedListener(::onPageSelected)
                }

                // Nav source is "subtab" for user selections. Flags derived here exclude the home
                // carousel and the user's own magazines in one case, and in another drop tablet
                // mode for sections restricted to one column.
                val pager = SectionView(
                        if (isUserSelected) "subtab" else navFrom,
                        if (isSpace) this.section else null,
						this.navFromSection,
                        navFromItem,
                        true, section, subsections,
					    parcelHolder,
                        { if (it != null) openSelectedSubsection(subsections, it) },
                        !isInHomeCarousel && !FlipboardManager.instance.user.isOwnMagazine(section),
                        FlipboardManager.instance.isTablet && !section.isRestrictedToOneColumn(),
                        launchedFromOtherApp,
                        isInHomeCarousel || isSpace,
                        isInHomeCarousel,
                        openSocialCard,
                        false,
                        activity)
                newDelegate = pager

                // These listeners feed onFlipProgressChanged and onPageSelected, which drive
                // onFlipOpenStateChanged and the activity's flip view.
                pager.flipView.addFlipProgressListener(::onFlipProgressChanged)
				pager.flipView.addPageSelectedListener(::onPageSelected)
			    pager.flipView.setBlockParentTouchesAfterFirstPage(true)

                // The only place a saved Bundle reaches a delegate.
                pager.onCreate(savedState)

                if (enabledPageFlipOnFirstPage) {
                    activity.setFlipView(pager.flipView)
                }

                val refresh = SwipeRefreshView(activity)
                view = refresh
                val top = topOffset
                // The spinner travels from topOffset down by the carousel pull-to-refresh
                // dimension; for example, topOffset 100 with a 64 px dimension gives 100 to 164.
                val bottom = top + activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset)
                refresh.setProgressViewOffset(false, top, bottom)
				refresh.setColorSchemeResources(R.color.brand_red)

                // Pulling down calls reloadSection, which logs the reload and starts a fetch.
                refresh.setOnRefreshListener { reloadSection(section, refresh) }
                refresh.addView(pager.getContainerView())

				// Bound to the refresh view's lifetime and skipping terminal events: FetchStarted
				// turns the spinner on, and FetchEnded or FetchFailed turns it off.
				LifecycleBinder.bindToView(section.itemEventBus.events(), view)
						.filter { !it.isTerminal() }
						.applySchedulers<Section.Event>()
						.doOnNext(object : Consumer<Section.Event> {
							override fun accept(sectionEvent: Section.Event) {
								when (sectionEvent) {
									is Section.Event.FetchStarted -> refresh.setRefreshing(true)
									is Section.Event.FetchEnded, is Section.Event.FetchFailed -> refresh.isRefreshing = false
								}
							}
						})
						.subscribe(EmptyConsumer())
			}
            // Used for both UI kinds: every FetchFailed shows the generic error message on the new
            // view and logs its throwable when one is attached.
            LifecycleBinder.bindToView(section.itemEventBus.events(), view)
					.filter { it is Section.Event.FetchFailed }
					.map { it as Section.Event.FetchFailed }
					.applySchedulers<Section.Event.FetchFailed>()
					.doOnNext(object : Consumer<Section.Event.FetchFailed> {
                override fun accept(errorEvent: Section.Event.FetchFailed) {
                    AppRestarter.showMessage(view, activity, R.string.something_wrong_error_message, -1)
                    val error = errorEvent.error
                    if (error != null) {
                        logNonFatal(error, "Error occurred during feed processing")
                    }
                }
            })
					.subscribe(EmptyConsumer())

            // The two -1 values are MATCH_PARENT for width and height.
            sectionContainer.addView(view, -1, -1)
            // Passes the stored isActive, so a swap made while the screen is inactive does not
            // activate the new feed.
            newDelegate.onActiveChanged(isActive, false)
            loadingDelegate = newDelegate
        } else if (!isAtTop) {
            returnToTopOfFeed()
        }
    }

    /**
     * Progress below 0.001 counts as 0 and above 0.999 counts as 1. Flipping from page 2 back to 0
     * at raw 0.9995 gives 1, so the state reported is closed (false). Flipping from 0 to 1 at raw
     * 0.0005 gives 0, also closed; any progress in between reports open.
     */
    private fun onFlipProgressChanged(rawProgress: Float, fromPosition: Int, targetPosition: Int) {
        val progress = if (rawProgress < 0.001) {
            0f
        } else if (rawProgress > 0.999) {
            1f
        } else {
            rawProgress
        }
        if (targetPosition == 0) {
            onFlipOpenStateChanged?.invoke(progress != 1F) // flipping back to the first page
        } else if (fromPosition == 0) {
            onFlipOpenStateChanged?.invoke(progress != 0F) // flipping away from the first page

        }
    }

    /**
     * Settling on the first page reports closed. Any later page hands the current SectionView's
     * flip view to the activity, while the first page clears it, even when
     * enabledPageFlipOnFirstPage set it earlier.
     */
    private fun onPageSelected(position: Int, isAnimating: Boolean) {
        if (!isAnimating && position == 0) {
            onFlipOpenStateChanged?.invoke(false)
        }
        if (position > 0) {
            activity.setFlipView((loadingDelegate as? SectionView)?.flipView)
        } else {
            activity.setFlipView(null)
        }
    }

    override val savedState: Bundle?
        get() {
            return loadingDelegate?.savedState
        }

    override val isAtTop: Boolean
        get() {
            // Reports true when no delegate exists yet.
            return loadingDelegate?.isAtTop ?: true
        }

    /**
     * Comes from the feature flag read at construction, not from the delegate.
     */
    override val supportsUndo: Boolean get() {
        return isTopicSpaceEnabled
    }

    fun getCurrentSection(): Section? {
        return currentSection
    }

    override fun scrollToItem(scrollTo: Int) {
        loadingDelegate?.scrollToItem(scrollTo)
    }

    override fun returnToTopOfFeed(showUndoSnackbar: Boolean) {
        loadingDelegate?.returnToTopOfFeed(showUndoSnackbar)
    }

    override val feedItems: List<FeedItem> get() {
        return loadingDelegate?.feedItems ?: emptyList()
    }

    /**
     * Stored before forwarding so a delegate created later still receives it.
     */
    override fun onActiveChanged(active: Boolean, fromActivityLifecycle: Boolean) {
        isActive = active
        loadingDelegate?.onActiveChanged(active, fromActivityLifecycle)
    }

    override fun markBackground() {
        loadingDelegate?.markBackground()
    }

    override fun onCreate(savedState: Bundle?) {
        // toSerialized lets FeedUpdater emit from any thread without overlapping onNext calls.
        val sectionSubject = PublishSubject.create<List<Section>>().toSerialized()

		// Bound to the activity's lifecycle. doFinally removes the spinner once the stream ends or
		// is disposed.
		LifecycleBinder.bindToActivity(sectionSubject, activity)
				.applySchedulers<List<Section>>()
				.doOnNext(object : Consumer<List<Section>> {
					override fun accept(obj: List<Section>) {
						handleFeedSections(obj)
					}

					private fun handleFeedSections(feedSections: List<Section>) {
						// Takes only the first section, finds its first sidebar group with a
						// "tabs" render hint, and drops items that do not convert to a
						// ValidSectionLink.
						val tabLinksFromRootSection = feedSections.getOrNull(0)
								?.sidebar
								?.find { group -> group.renderHints.any { it.type == "tabs" } }
								?.items
								?.mapNotNull { it.toValidSectionLink() }
						if (tabLinksFromRootSection != null && tabLinksFromRootSection.isNotEmpty()) {
							val firstLink = tabLinksFromRootSection[0]
							// The scrolling UI is used when the config forces it or the feature
							// flag is on; otherwise the flip UI is used.
							if (ConfigLoader.config.forceNglForTopicSpaces || supportsUndo) {
								if (isInHomeCarousel) {
									subsectionsBar.setSubsections(tabLinksFromRootSection, firstLink.remoteId, parcelHolder) { onSubsectionSelected(it) }
									// If the bar is already laid out with no pending layout, its
									// height is known and the first tab is shown now. Otherwise
									// SubsectionLayoutListener waits one layout pass. This path
									// passes no subsection list, because the bar handles the tabs.
									if (subsectionsBar.isLaidOut && !subsectionsBar.isLayoutRequested) {
										showSection(FlipboardManager.instance.user.getSectionByLink(firstLink), true, false, true, null, null)
									} else {
										subsectionsBar.addOnLayoutChangeListener(SubsectionLayoutListener(this@TopicSpaceController, firstLink))
									}
								} else {
									// Outside the carousel the bar is hidden, and the tab links go
									// to the delegate instead.
									subsectionsBar.isSubsectionBarVisible=false
									showSection(FlipboardManager.instance.user.getSectionByLink(firstLink), true, false, true, null, tabLinksFromRootSection)
								}
							} else {
								// Flip-based UI for the section
								subsectionsBar.isSubsectionBarVisible=false
								showSection(FlipboardManager.instance.user.getSectionByLink(firstLink), true, false, false, null, tabLinksFromRootSection)
							}
						} else {
							// Couldn't find links in rootSection -- try loading initial section
							restoreStateFromBundle(savedState)
						}
					}

					// A tab tap from the bar shows that section as user-selected in the scrolling
					// UI.
					private fun onSubsectionSelected(selectedSubsection: ValidSectionLink) {
						val section = FlipboardManager.instance.user.getSectionByLink(selectedSubsection)
						showSection(section, true, true, true, null, null)
					}
				})
				.doFinally { hideLoading() }
				.subscribe(EmptyConsumer())

        // The root section is refreshed only without saved state, with results arriving on
        // sectionSubject. When the call returns false, nothing will arrive, so the supplied
        // section is shown directly.
        val loadChain = if (savedState == null) {
            FeedUpdater.refreshSections(listOf(section), true, section.useScrollingUi(), 0, updateFeedObserver = sectionSubject, activityToBindTo = activity)
        } else {
            // With saved state the refresh is skipped and the saved Bundle is restored through
            // restoreStateFromBundle.
            loadingProgress.visibility = View.GONE
            false
        }

        if (!loadChain) {
            loadingProgress.visibility = View.GONE
            restoreStateFromBundle(savedState)
        }
    }

    override fun onDestroy() {
        loadingDelegate?.onDestroy()
    }

    private fun restoreStateFromBundle(savedState: Bundle?) {
        // Couldn't load subsection bar -- just display our supplied Section.
		subsectionsBar.isSubsectionBarVisible=false
        // Shows the root section as a non-space section; its own useScrollingUi decides the
        // delegate kind.
        showSection(section, false, false, section.useScrollingUi(), savedState, null)
    }

    private fun hideLoading() {
        loadingProgress.visibility = View.GONE
        // The spinner is detached from the layout, not only hidden.
        topicSpaceView.removeView(loadingProgress)
    }

    private fun openSubsectionLink(section: Section, subsections: List<ValidSectionLink>?, subsection: ValidSectionLink) {
        // The section being left is removed from model.sections before the tapped subsection is
        // shown in the scrolling UI.
        model.sections.remove(section)
        val newSection = FlipboardManager.instance.user.getSectionByLink(subsection)
        showSection(newSection, true, true, true, null, subsections)
    }

    /**
     * Flip-UI counterpart, with no removal from model.sections.
     */
    private fun openSelectedSubsection(subsections: List<ValidSectionLink>?, selectedSubsection: ValidSectionLink) {
        val newSection = FlipboardManager.instance.user.getSectionByLink(selectedSubsection)
        showSection(newSection, true, true, false, null, subsections)
    }

    private class SubsectionLayoutListener(private val controller: TopicSpaceController, private val link: ValidSectionLink) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Removed on the first call, so a later layout change does not rebuild the feed.
            v.removeOnLayoutChangeListener(this)
            controller.showSection(FlipboardManager.instance.user.getSectionByLink(link), true, false, true, null, null)
        }
    }

    /**
     * One instance is shared by the subsections bar and every delegate created here, so all of
     * them read and write the same state slot.
     */
    class ParcelHolder {
        var state: Parcelable? = null
    }

    private fun reloadSection(section: Section, refreshView: SwipeRefreshView) {
        // Logs a section reload usage event with a pull_down target before starting the fetch.
        val event = UsageEventFactory.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, section)
        event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
        event.submit()

        // When refreshSection returns false, the spinner is cleared here. Otherwise the FetchEnded
        // or FetchFailed events observed in showSection clear it.
        if (!FeedUpdater.refreshSection(section, false, section.useScrollingUi())) {
            refreshView.setRefreshing(false)
        }
    }
}
