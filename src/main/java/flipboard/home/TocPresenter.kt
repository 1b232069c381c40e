package flipboard.home

import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView

/**
 * Presenter for [TabletTocActivity] that hosts the Toc pages in a horizontal [flipBoard].
 */
class TocPresenter(
    activity: FlipboardActivity,
    private val model: TabletTocActivity.TocModel,
) {
    /**
     * Created first, because the adapter inflates its pages with this view as the layout root.
     */
    val flipBoard: FlipView = FlipView(activity).apply {
        setOrientation(FlipView.Orientation.HORIZONTAL)
    }

    /**
     * The adapter is attached before the start page is set. "open_on_tiles" starts on the Toc,
     * which is index 1 when the cover is present.
     */
    private val adapter = TocPagerAdapter(activity, model, flipBoard).apply {
        flipBoard.setAdapter(this)
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            flipBoard.setCurrentPageIndex(TocPagerAdapter.tocIndex)
        }

    }

    /**
     * Opens the search drawer so that it appears on top of the Toc.
     *
     * See [SearchFragment] for more details.
     */
    fun showSearch(targetSubTabId: String?) {
        // Ensure this drawer opens on top of the ToC.
        showTocPage()

        adapter.openSearch(targetSubTabId)
    }

    fun showNotifications(targetSubTabId: String?) {
        adapter.openNotifications(targetSubTabId)
    }

    fun showProfile() {
        adapter.openProfile()
    }

    fun showTocPage() {
        // tocIndex is 1 with a cover and 0 without.
        flipBoard.setCurrentPageIndex(TocPagerAdapter.tocIndex)
    }

    /**
     * Restores a [Parcelable] saved by [saveState] into the flip view.
     */
    fun restoreState(state: Parcelable) {
        // Expects a state produced by saveState on this flip view.
        flipBoard.onRestoreInstanceState(state)
    }

    /**
     * Acquires the current state of the flip view as a [Parcelable].
     */
    fun saveState(): Parcelable {
        return flipBoard.onSaveInstanceState()
    }

}
