/*
 * Shows the followers screen for userId: a count summary, a paged follower list, and an empty or
 * error state. On construction it fetches commentary for the user's posts magazine to fill the
 * counts. It also adds a lone loading row to the adapter, and binding that row starts
 * loadFollowers through onLoadMore. Each page response clears the adapter's request flag, stores
 * the next pageKey, appends rows, and then decides between the list and the empty state. pageKey
 * is the only paging state carried between requests.
 */
package followers.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.lazyContextString
import flipboard.gui.section.SectionLauncher
import flipboard.model.CommentaryResult
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.util.WebActions
import text.StringUtils
import observers.EmptyConsumer
import ads2.TextLinkifier

internal class FollowersListView(private val context: Context, private val userId: String) {
  val view: View = LayoutInflater.from(context).inflate(R.layout.followers_list, null)

  private val emptyStateContainer: View = view.findViewById(R.id.followers_list_empty_state_container)
  private val emptyStateIcon: ImageView = view.findViewById(R.id.followers_list_empty_state_icon)
  private val emptyStateTitle: TextView = view.findViewById(R.id.followers_list_empty_state_title)
  private val emptyStateDescription: TextView = view.findViewById(R.id.followers_list_empty_state_description)
  private val emptyStateButton: TextView = view.findViewById(R.id.followers_list_empty_state_button)
  private val listContainer: View = view.findViewById(R.id.followers_list_container)
  private val profileCountView: TextView = view.findViewById(R.id.followers_list_count_flipboard_profile)
  private val magazinesCountView: TextView = view.findViewById(R.id.followers_list_count_flipboard_magazines)
  private val fediverseCountView: TextView = view.findViewById(R.id.followers_list_count_fediverse)
  private val recyclerView: RecyclerView = view.findViewById(R.id.followers_list_recyclerview)

  /**
   * These strings are loaded lazily and used only by the invite email.
   */
  private val emailSubject by lazyContextString(context, R.string.follow_invite_email_subject)
  private val emailBody by lazyContextString(context, R.string.follow_invite_email_body_html)

  private val adapter = FollowersAdapter()
  /**
   * Null for the first request. It is replaced by the key of each non-empty page.
   */
  private var pageKey: String? = null

  /**
   * Fixed at construction; it selects the invite-capable empty state.
   */
  private val isOwnProfile = userId == FlipboardManager.instance.user.userId

  init {
    emptyStateButton.setOnClickListener { onInviteClicked(it) }
    recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    recyclerView.adapter = adapter
    adapter.onSectionClick = { sectionLink -> onSectionLinkClicked(sectionLink) }
    adapter.onLoadMore = { loadFollowers() }
    // The id is built from userId. onFollowersLoaded compares the result's id against it before
    // trusting the counts.
    val myPostsMagazineId = "flipboard-_posts_:m:$userId-0"
    FlipboardManager.instance.fetchCommentary(listOf(myPostsMagazineId)) { commentaryResult -> onFollowersLoaded(myPostsMagazineId, commentaryResult) }
    // An empty append with showingLoadingRow leaves only the loading row, so the first page is
    // requested once the RecyclerView binds it.
    adapter.appendItems(listOf(), true)
  }

  private fun formatMagazineCount(count: Int) = TextLinkifier.formatCount(count)
  private fun formatFediverseCount(count: Int) = TextLinkifier.formatCount(count)

  private fun updateCounts(followerCount: Int, magazineCount: Int?, fediverseCount: Int?) {
    val res = context.resources
    // The profile follower count is always set. Magazine and fediverse counts may be null and go
    // through ViewUtils.formatPlural.
    ViewUtils.setTextOrHide(profileCountView, res.getQuantityString(R.plurals.follower_count_flipboard_profile, followerCount, TextLinkifier.formatCount(followerCount)))
    ViewUtils.setTextOrHide(magazinesCountView, ViewUtils.formatPlural(res, R.plurals.follower_count_flipboard_magazine, magazineCount, ::formatMagazineCount))
    ViewUtils.setTextOrHide(fediverseCountView, ViewUtils.formatPlural(res, R.plurals.follower_count_fediverse, fediverseCount, ::formatFediverseCount))
  }

  private fun hideCounts() {
    profileCountView.visibility = View.GONE
    magazinesCountView.visibility = View.GONE
    fediverseCountView.visibility = View.GONE
  }

  private fun onInviteClicked(view: View) {
    WebActions.sendEmail(context, emailSubject, emailBody, null)
  }

  private fun onSectionLinkClicked(sectionLink: FeedSectionLink) {
    SectionLauncher.fromFeedLink(sectionLink).startActivity(context, "followers_list")
  }

  /**
   * Only the first commentary item is read. An empty result changes nothing. A result for another
   * id hides all three counts. UI work is posted to the view.
   */
  private fun onFollowersLoaded(requestMagazineId: String, commentaryResult: CommentaryResult) {
    commentaryResult.items.takeIf { it.isNotEmpty() }?.get(0)?.let {
      if (requestMagazineId == it.id) {
        val fediverseFollowerCount = it.authorFediverseFollowerCount
        val followerCount = it.authorFollowerCount
        // Magazine followers are what remains after profile and fediverse followers. Example: 120
        // subscribers - 80 followers - 15 fediverse = 25. A result of 0 or less becomes null.
        val magazinesCount = (it.subscribersCount - it.authorFollowerCount - (fediverseFollowerCount ?: 0)).takeIf { it > 0 }
        view.post { updateCounts(followerCount, magazinesCount, fediverseFollowerCount) }
      } else {
        view.post { hideCounts() }
      }
    }
  }

  private fun loadFollowers() {
    val followers = FlipboardManager.instance.configProvider.apiService.getFollowers(userId, pageKey)
    StringUtils.observeOnMain(StringUtils.subscribeOnIo(followers))
      .subscribe(object : EmptyConsumer<UserListResult>() {
        override fun onNext(result: UserListResult) {
          // The flag is cleared before anything else so a later bind of the loading row can
          // request again.
          adapter.loadMoreRequested = false
          val sectionLinks = result.items
          // A null or empty page keeps the old pageKey and adds no rows. Any existing loading row
          // stays, so binding it again repeats the same request.
          if (sectionLinks != null && sectionLinks.isNotEmpty()) {
            pageKey = result.pageKey
            // The loading row is re-added only while the server returns a next pageKey.
            adapter.appendItems(sectionLinks, pageKey != null)
          }
          updateEmptyState(false)
        }

        override fun onError(e: Throwable) {
          // The loading row is left in place, so a later bind of it retries the same page.
          adapter.loadMoreRequested = false
          updateEmptyState(true)
        }
      })
  }

  /**
   * The empty state shows only when no user rows exist. An error after rows have loaded leaves the
   * list visible.
   */
  private fun updateEmptyState(errorEncountered: Boolean) {
    if (adapter.isEmptyOrLoading) {
      when {
        errorEncountered -> {
          emptyStateIcon.setImageResource(R.drawable.ic_error_outline_black)
          // The text depends on connectivity: a request-error message when connected, a
          // no-internet message otherwise.
          emptyStateTitle.setText(if (FlipboardManager.instance.networkManager.isConnected()) R.string.find_friends_request_error_text else R.string.find_friends_no_internet_text)
          emptyStateDescription.visibility = View.GONE
          emptyStateButton.visibility = View.GONE
        }
        isOwnProfile -> {
          emptyStateIcon.setImageResource(R.drawable.ic_people_black)
          emptyStateTitle.setText(R.string.zero_state_followers_title)
          emptyStateDescription.visibility = View.VISIBLE
          emptyStateButton.visibility = View.VISIBLE
        }
        else -> {
          // Only the profile owner can invite.
          emptyStateIcon.setImageResource(R.drawable.ic_people_black)
          emptyStateTitle.setText(R.string.follow_someone_else_empty_followers_list)
          emptyStateDescription.visibility = View.GONE
          emptyStateButton.visibility = View.GONE
        }
      }
      emptyStateContainer.visibility = View.VISIBLE
      listContainer.visibility = View.GONE
    } else {
      // Have list items
      emptyStateContainer.visibility = View.GONE
      listContainer.visibility = View.VISIBLE
    }
  }
}
