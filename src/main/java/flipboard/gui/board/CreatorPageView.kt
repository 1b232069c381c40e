package flipboard.gui.board

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import observers.EmptyConsumer

/**
 * The last page of the home carousel: the boards the user can create, led by a row for a custom
 * board. A tap on a row hands its [TopicInfo] to [onBoardClick].
 */
class CreatorPageView(private val activity: FlipboardActivity, onBoardClick: (TopicInfo) -> Unit) {

    private val boardsView = BoardsRecyclerView(activity, null).apply {
        this.onBoardClick = onBoardClick
    }

    val view: View
        get() = boardsView

    /** The scale the title strip ends at once the pager rests on this page. */
    val scale: Float = 1f

    /** The horizontal shift the title strip ends at once the pager rests on this page. */
    val translateX: Float = 0f

    private var boardsLoaded = false

    /**
     * How far the pager has moved onto this page, from 0 (one page away) to 1 (resting on it).
     */
    fun setProgress(progress: Float) {
        boardsView.alpha = progress
    }

    /**
     * Loads the recommended boards the first time the page is shown.
     */
    fun onShown() {
        if (boardsLoaded) {
            return
        }
        boardsLoaded = true
        FlipboardManager.instance.user.recommendedBoards
            .doOnNext { boards ->
                val rows = ArrayList<TopicInfo>()
                rows.add(BoardsRecyclerView.CustomBoardInfo(activity.getString(R.string.create_new_magazine)))
                rows.addAll(boards.editorialResults.orEmpty())
                boardsView.setBoards(rows)
            }
            .doOnError { boardsLoaded = false }
            .subscribe(EmptyConsumer())
    }
}
