/*
 * Loads the flips for one comment item from CommentaryRepository and exposes them to the UI as two
 * state flows, one for the list and one for the load state. load stores the item and calls
 * refresh, which runs getFlips in viewModelScope and publishes both results. refresh needs load to
 * have run first, because commentItem is lateinit.
 */
package commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FlipsCommentaryViewModel(private val commentaryRepository: CommentaryRepository) : ViewModel() {

    lateinit var commentItem: CommentItem
        private set
    private val commentaries: MutableStateFlow<List<Commentary>> = MutableStateFlow(emptyList())
    private val loadState: MutableStateFlow<CommentaryState> = MutableStateFlow(CommentaryState.Empty)
    val loadStateFlow: StateFlow<CommentaryState>
        get() = loadState.asStateFlow()
    val commentariesFlow: Flow<List<Commentary>>
        get() = commentaries.asStateFlow()

    val errorState: StateFlow<CommentaryState> get() = loadStateFlow
    /**
     * Resets only the load state; the loaded list is kept.
     */
    fun clearError() { loadState.value = CommentaryState.Empty }
    fun setCommentItem(commentItem: CommentItem) = load(commentItem)

    // Sets the item whose flips are shown and loads them.
    fun load(commentItem: CommentItem) {
        this.commentItem = commentItem
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val (data, state) = commentaryRepository.getFlips(commentItem)
            commentaries.value = data
            loadState.value = state
        }
    }
}
