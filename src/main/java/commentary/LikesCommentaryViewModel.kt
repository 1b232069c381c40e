/*
 * Loads the likes for one comment item from the repository and exposes the list and a load state
 * as read-only state flows. Calling setCommentItem stores the item and starts a refresh.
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

class LikesCommentaryViewModel(
    private val commentaryRepository: CommentaryRepository
) : ViewModel() {

    /**
     * Must be set through setCommentItem before refresh runs, because reading an unset lateinit
     * property throws.
     */
    lateinit var commentItem: CommentItem
        private set
    private val comments = MutableStateFlow(emptyList<Commentary>())
    private val loadState = MutableStateFlow<CommentaryState>(CommentaryState.Empty)

    fun refresh() {
        viewModelScope.launch {
            // The repository returns a pair: the list of likes, then the load state. The list is
            // published before the state.
            val result = commentaryRepository.getLikes(commentItem)
            comments.value = result.first
            loadState.value = result.second
        }
    }

    fun getLoadStateFlow(): StateFlow<CommentaryState> = loadState.asStateFlow()
    /**
     * This is the same flow as the load state, so clearError also resets it.
     */
    val errorState: StateFlow<CommentaryState> get() = getLoadStateFlow()
    fun clearError() { loadState.value = CommentaryState.Empty }
    val commentaries: Flow<List<Commentary>> get() = getCommentsFlow()

    fun getCommentsFlow(): Flow<List<Commentary>> = comments.asStateFlow()

    fun setCommentItem(commentItem: CommentItem) {
        this.commentItem = commentItem
        refresh()
    }
}
