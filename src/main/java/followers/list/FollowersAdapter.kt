/*
 * Backs a paged followers list of user rows, with an optional loading row kept at the end. The
 * owning view feeds each page through appendItems, which drops the old loading row and adds a new
 * one only while more pages remain. Binding that loading row calls onLoadMore. loadMoreRequested
 * guards the call, and the caller must reset it when the request ends or no further page is asked
 * for. Tapping a user row passes its bound FeedSectionLink to onSectionClick.
 */
package followers.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.UsernameTextView
import flipboard.gui.bindView
import flipboard.model.FeedSectionLink
import flipboard.util.ImageLoader

internal class FollowersAdapter : RecyclerView.Adapter<ViewHolder>() {
  var onSectionClick: ((FeedSectionLink) -> Unit)? = null
  var onLoadMore: (() -> Unit)? = null

  /**
   * A single sentinel marks the loading row. getItemViewType spots it by its subhead value;
   * isEmptyOrLoading checks it by identity.
   */
  private val loadingRow = FeedSectionLink().apply {
    subhead = "loadingRow"
  }

  private val items = mutableListOf<FeedSectionLink>()

  /** Set while a page request is out; the list view clears it when the request ends. */
  var loadMoreRequested = false

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    when (holder.itemViewType) {
      // Binding the loading row is what asks for the next page. It fires once per request, so a
      // row bound again while the page is on its way asks for nothing.
      ITEM_VIEW_TYPE_LOADING -> if (!loadMoreRequested) {
        loadMoreRequested = true
        (holder as LoadingViewHolder).triggerLoadMore()
      }
      ITEM_VIEW_TYPE_USER -> (holder as UserRowViewHolder).bind(items[position])
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = if (viewType == ITEM_VIEW_TYPE_LOADING) {
    LoadingViewHolder(parent)
  } else {
    UserRowViewHolder(parent)
  }

  fun appendItems(listToAppend: List<FeedSectionLink>, showingLoadingRow: Boolean) {
    // The trailing loading row is removed first so it stays last. Each notify call follows its own
    // list change, keeping positions right. Example: 20 users plus loading (21 items), append 10
    // with more pages: remove at 20 leaves 20, insert 20..29 gives 30, loading at 30 gives 31.
    if (items.isNotEmpty() && items.last() == loadingRow) {
      val removalIndex = items.lastIndex
      items.removeAt(removalIndex)
      notifyItemRemoved(removalIndex)
    }
    if (listToAppend.isNotEmpty()) {
      val oldCount = items.size
      items.addAll(listToAppend)
      notifyItemRangeInserted(oldCount, listToAppend.size)
    }
    if (showingLoadingRow) {
      items.add(loadingRow)
      notifyItemInserted(items.lastIndex)
    }
  }

  /**
   * True before any page arrives (only the loading row) or when nothing has been added at all.
   */
  val isEmptyOrLoading: Boolean
    get() = itemCount == 0 || itemCount == 1 && items[0] === loadingRow

  override fun getItemCount(): Int = items.size

  /**
   * Any item whose subhead equals "loadingRow" is treated as the loading row, not just the
   * sentinel instance.
   */
  override fun getItemViewType(position: Int): Int = if (items[position].subhead == "loadingRow") {
    ITEM_VIEW_TYPE_LOADING
  } else {
    ITEM_VIEW_TYPE_USER
  }

  private companion object {
    const val ITEM_VIEW_TYPE_LOADING = 0
    const val ITEM_VIEW_TYPE_USER = 1
  }

  private inner class LoadingViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false)) {
    fun triggerLoadMore() = onLoadMore?.invoke()
  }

  private inner class UserRowViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row, parent, false)) {
    private val titleTextView: UsernameTextView by bindView(R.id.user_list_row_title)
    private val descriptionTextView: TextView by bindView(R.id.user_list_row_description)
    private val avatarImageView: ImageView by bindView(R.id.user_list_row_avatar)
    private var sectionLink: FeedSectionLink? = null

    private fun onRowClicked(view: View) {
      // If no link is bound yet, the return exits onRowClicked. With no callback set, the tap does
      // nothing.
      onSectionClick?.let { it(sectionLink ?: return) }
    }

    fun bind(sectionLink: FeedSectionLink) {
      this.sectionLink = sectionLink
      titleTextView.text = sectionLink.title
      titleTextView.setVerifiedType(sectionLink.verifiedType)
      ViewUtils.setTextOrHide(descriptionTextView, sectionLink.description)
      ImageLoader.create(avatarImageView.context)
        .noBorder()
        .placeholderRes(R.drawable.avatar_default)
        .image(sectionLink.image)
        .into(avatarImageView)
    }

    init {
      itemView.setOnClickListener(::onRowClicked)
    }
  }
}
