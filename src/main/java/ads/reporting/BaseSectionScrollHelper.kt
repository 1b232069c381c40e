/*
 * Base for a section feed shown in a RecyclerView: it follows the first visible item, scrolls back
 * to the top with an optional undo snackbar, and drives the section's view-time tracker held in
 * the shared SectionSettings model. onCreate must run once the views exist. It records the start
 * position, hooks the scroll callbacks, stores or removes this section's tracker, and subscribes
 * to time-spent and fetch-ended events. onActiveChanged then starts, resumes, pauses or ends the
 * tracker's session, and onDestroy disposes the subscriptions. Subclasses supply the views, the
 * tracker and what happens when scrolling goes idle.
 */
package ads.reporting

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxjava3.functions.Predicate
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section
import holders.FlipViewHolders
import text.StringUtils
import rx.LifecycleBinder
import ads2.DialogBuilders
import ads2.SectionSettings
import io.reactivex.rxjava3.disposables.Disposable

abstract class BaseSectionScrollHelper(
    section: Section,
    protected val model: SectionSettings,
    navFrom: String
): ReturnToTopListener {
    protected val sectionSettings: SectionSettings get() = model
    /**
     * Rx subscriptions made in onCreate; onDestroy disposes each of them.
     */
    protected val subscriptions: MutableList<Disposable> = mutableListOf()

    /**
     * Last known first visible adapter position, NO_POSITION until the first layout. It is the
     * fallback start point for the undo snackbar and the threshold for the two-step scroll to the
     * top.
     */
    protected var currentScrollPosition = RecyclerView.NO_POSITION
        private set

    override val section: Section = section

    /**
     * Always null here.
     */
    override val savedState: Bundle? = null
    protected var isActive: Boolean = false
        private set

    protected var navFrom: String = navFrom
        private set

    protected val currentSection = section

    override val supportsUndo: Boolean = true

    abstract val rootView: View

    protected abstract val recyclerView: RecyclerView

    protected abstract val layoutManager: LinearLayoutManager

    private var snackbar: Snackbar? = null

    /**
     * True when the list cannot scroll further up, that is, its top is showing.
     */
    override val isAtTop: Boolean
        get() = !recyclerView.canScrollVertically(-1)

    /**
     * Tracker to keep in the model for this section; returning null removes any tracker stored for
     * it (see onCreate).
     */
    protected abstract fun createSectionState(): SectionViewUsageTracker?

    abstract fun onScrollIdle()

    /**
     * Resumes a running tracker session, otherwise starts a new one tagged with navFrom. Nothing
     * happens if the model holds no tracker for the section.
     */
    protected open fun activate() {
        val currentState = model.sectionViews[currentSection]
        if (currentState?.isRunning == true) {
            currentState.resume()
        } else {
            currentState?.startSession(currentSection, navFrom)
        }
    }

    override fun scrollToItem(scrollTo: Int) {
        scrollToPosition(scrollTo)
    }

    override fun returnToTopOfFeed(showUndoSnackbar: Boolean) {
        // Where the user was is read before scrolling, so the undo can return there. It is the
        // first fully visible item, or the tracked position when no item is fully visible, as when
        // one item is taller than the list.
        val scrollFrom = layoutManager.findFirstCompletelyVisibleItemPosition().let {
            if (it == RecyclerView.NO_POSITION) currentScrollPosition else it
        }

        scrollToPosition(0)

        // Any earlier snackbar is dismissed first, so at most one is held.
        snackbar?.let { DialogBuilders.safeDismiss(it) }
        snackbar = null

        if (showUndoSnackbar) {
            // Null when scrollFrom is under the threshold or when the user-comms path shows the
            // message, per showUndoSnackbar.
            snackbar = showUndoSnackbar(rootView, scrollFrom)
        }
    }

    private fun scrollToPosition(scrollTo: Int) {
        // Jump to a position near the target first, then scroll the rest of the way.
        val smoothScrollPadding = 10
        // Examples: going to 0 from position 40 jumps to 10 and then smooth-scrolls the last 10
        // items, and going to 25 jumps to 15 first. Going to 0 from 8, or to 5, only
        // smooth-scrolls.
        if (scrollTo == 0 && currentScrollPosition > smoothScrollPadding) {
            recyclerView.scrollToPosition(smoothScrollPadding)
        } else if (scrollTo > smoothScrollPadding) {
            recyclerView.scrollToPosition(scrollTo - smoothScrollPadding)
        }
        // Posted, so the smooth scroll runs after the jump has been laid out.
        recyclerView.post { recyclerView.smoothScrollToPosition(scrollTo) }
    }

    fun removeScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    fun addScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener)
    }

    /**
     * Repeat calls with the same state return early, so a session is not started or ended twice in
     * a row; fromActivityLifecycle is not read.
     */
    override fun onActiveChanged(active: Boolean, fromActivityLifecycle: Boolean) {
        if (isActive == active) {
            return
        }

        isActive = active

        FlipViewHolders.updateActive(rootView, active)

        if (active) {
            activate()
        } else {
            deactivate()
        }
    }

    private fun deactivate() {
        val viewTimer = model.sectionViews[currentSection]
        // A set flag means pause and clear the flag. Otherwise the tracker's session is ended with
        // the current `navFrom`, which is read before it is replaced by the selected section id.
        if (model.sectionFlags[currentSection] == true) {
            viewTimer?.pause()
            model.sectionFlags[currentSection] = false
        } else {
            viewTimer?.endSession(currentSection, navFrom)
            navFrom = model.selectedSectionId
        }
    }

    override fun markBackground() {
        // The next startSession or endSession call reads this value as its navFrom.
        navFrom = "background"
    }

    override fun onCreate(savedState: Bundle?) {
        recyclerView.run {
            // A valid layout lets the position be read now. Otherwise a one-shot listener reads it
            // after the next layout, since the layout manager has no visible items before then.
            if (isLaidOut && !isLayoutRequested) {
                currentScrollPosition = this@BaseSectionScrollHelper.layoutManager.findFirstVisibleItemPosition()
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        // Removed first, so it runs only once.
                        v.removeOnLayoutChangeListener(this)
                        currentScrollPosition = this@BaseSectionScrollHelper.layoutManager.findFirstVisibleItemPosition()
                    }
                })
            }
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Idle callbacks are forwarded only while the section is active.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive) {
                    onScrollIdle()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls leave the stored position unchanged.
                if (dy > 0) {
                    currentScrollPosition = layoutManager.findFirstVisibleItemPosition()
                }
            }
        })

        // Stores the subclass's tracker under this section, or drops the old one when there is
        // none, so activate and deactivate see only this helper's tracker.
        createSectionState()?.let { model.sectionViews[currentSection] = it } ?: model.sectionViews.remove(currentSection)

        // Adds each time-spent event carrying this section's id to the stored tracker's total. The
        // stream is bound to the recycler view through LifecycleBinder.
        subscriptions.add(LifecycleBinder.bind(SectionViewUsageTracker.timeSpentEvents(), recyclerView)
            .filter { (it as SectionTimeSpent).sectionId == currentSection.sectionId }
            .doOnNext {
                val currentTimeSpentEvent = it as SectionTimeSpent

                model.sectionViews[currentSection]?.let {
                    it.timeSpent += currentTimeSpentEvent.timeSpent
                }
            }
            .subscribe()
        )

        // When a fetch of the section ends, any undo snackbar is dismissed on the main thread and
        // cleared.
        val sectionUpdates = LifecycleBinder
            .bind(currentSection.eventBus.events(), rootView)
            .filter(SectionUpdateFilter)
        subscriptions.add(StringUtils.observeOnMain(sectionUpdates)
            .doOnNext {
                snackbar?.let { current -> DialogBuilders.safeDismiss(current) }
                snackbar = null
            }
            .subscribe()
        )
    }

    override fun onDestroy() {
        snackbar = null
        // Disposes each subscription made in onCreate; the snackbar reference is dropped without
        // dismissing it.
        subscriptions.forEach { it.dispose() }
    }

    /**
     * Passes only FetchEnded events.
     */
    private object SectionUpdateFilter : Predicate<Section.Event> {
        override fun test(it: Section.Event): Boolean {
            return it is Section.Event.FetchEnded
        }
    }
}
