/*
 * Routes the actions a section feed's cards can trigger to navigation, sharing, overflow menus,
 * audio playback and feed refresh. Most methods build a SectionNavParams from the held activity
 * and section. They then hand off to FeedActionsHandler, SectionItemNavigator, SectionLauncher or
 * a dialog helper. The only state written is in the optional SectionSettings model: openItem and
 * openSectionShare update its usage trackers and section flags, keyed by the held section.
 * Item-level actions pass navFromItem's promoted flag along, and it falls back to false when there
 * is no navFromItem.
 */
package ads2

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.feed.AudioItem
import app.feed.ContentItem
import app.feed.GroupItem
import app.feed.SectionItem
import audio.AudioPlayer
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.section.CommentsDisplayOptions
import flipboard.gui.section.CoreActionSource
import flipboard.gui.section.FeedActionInfo
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FeedItemViewHolder
import flipboard.gui.section.ActionBarAnchor
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.SimilarArticleInserter
import flipboard.io.SectionActionsApi
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardCustomizePresenter
import followers.list.FollowersListView
import ads.reporting.SectionBoardActions
import ads.reporting.SectionMembersDialog
import ads.reporting.MagazineHelper
import kotlinx.coroutines.launch
import observers.EmptyConsumer

// Abstract away actions that can be performed by the cards
class ActionHandler(
    private val activity: FlipboardActivity,
    private val parentSection: Section?,
    private val section: Section,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val model: SectionSettings?,
    private val navFromItem: FeedItem?,
    private val notifyMutedSourcesChanged: (() -> Unit)?,
    private val navContext: String,
    val similarArticleHandler: SimilarArticleInserter?,


    ) {


    /**
     * Does nothing when the handler was built without a subsection callback.
     */
    fun notifySubsectionSelected(subsection: ValidSectionLink) {
        onUserSelectedSubsection?.invoke(subsection)
    }


    /**
     * Starts whichever app handles ACTION_VIEW for the URL. If no app can handle it, startActivity
     * throws ActivityNotFoundException, and nothing here catches it.
     */
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }

    /**
     * Forces an update of the held section, since the second argument is true, and never of
     * parentSection.
     */
    fun refreshSection() {
        FeedUpdater.updateFeed(section, true)
    }

    /**
     * Returns whatever FeedUpdater.loadMoreForSection returns for the held section.
     */
    fun loadMoreItems() = FeedUpdater.loadMoreForSection(section, true)

    /**
     * Uses the fixed nav context "layout_item", while openFeedItemInContext passes the handler's
     * navContext to the same comments call.
     */
    fun openFeedItem(item: FeedItem) {
        FeedActionsHandler.handleComment(SectionNavParams(activity, section, "layout_item"), CommentsDisplayOptions.CommentsDisplayItemOptions(item))
    }

    fun openFeedItemInContext(item: FeedItem) {
        FeedActionsHandler.handleComment(SectionNavParams(activity, section, navContext), CommentsDisplayOptions.CommentsDisplayItemOptions(item))
    }

    /**
     * Shows the members dialog for the held section, tagged with the nav source "layout".
     */
    fun openLayoutSettings() {
        SectionMembersDialog.showMembersDialog(activity, section, "layout")
    }

    /**
     * Passes the section's cover item to ActivityNavigator exactly as getCoverItem returns it,
     * tagged "magazine_cover".
     */
    fun openMagazineCover() {
        ActivityNavigator.openMagazineCover(activity, section.getCoverItem(), "magazine_cover")
    }

    /**
     * Item info requests carry the promoted flag, false when there is no navFromItem.
     */
    fun openFeedItemDetail(item: FeedItem) {
        FeedActionsHandler.openInfo(
            SectionNavParams(
                activity, section, navContext,
                navFromItem?.isPromoted ?: false
            ),
            FeedActionInfo.ItemInfo(item)
        )
    }

    /**
     * Section info uses the caller's navFrom and leaves out the promoted flag, unlike the
     * item-level calls.
     */
    fun openSectionFromNav(navFrom: String) {
        FeedActionsHandler.openInfo(
            SectionNavParams(activity, section, navFrom),
            FeedActionInfo.SectionInfo(section)
        )
    }

    fun openItem(
        item: ContentItem<FeedItem>,
        itemView: View,
        navFrom: String,
    ) {
        // Count the opened item in this section's usage tracker
        model?.usageTrackers?.get(section)?.let {
            // Runs only when a model exists and it holds a tracker for this section, and each open
            // adds exactly one.
            it.itemsOpened = it.itemsOpened + 1
        }
        // Any item that is not a SectionItem marks the section in sectionFlags, while opening a
        // subsection card leaves the flag as it was.
        if (item !is SectionItem<*>) {
            model?.sectionFlags?.put(section, true)
        }
        // Navigation starts first, and similar stories are requested only after that.
        SectionItemNavigator.openItem(
            item,
            section,
            activity = activity,
            wasPreselected = false,
            viewToAnimateFrom = itemView,
            navFrom = navFrom,
            isNavFromItemPromoted = navFromItem?.isPromoted ?: false
        )

        // Skipped when no SimilarArticleInserter was supplied, and it receives the legacy FeedItem
        // rather than the ContentItem wrapper.
        similarArticleHandler?.insertSimilarStories(item.legacyItem)
    }

    /**
     * Hands the item and its view to FeedActionsHandler.likeItem, together with the promoted flag.
     */
    fun openItemActions(item: FeedItem, itemView: View) {
        FeedActionsHandler.likeItem(
            SectionNavParams(
                activity, section, navContext,
                navFromItem?.isPromoted ?: false
            ),
            FeedItemViewHolder.FeedItemHolder(item, itemView = itemView)
        )
    }

    /**
     * navFrom defaults to the handler's navContext when the caller leaves it out.
     */
    fun openSubsection(link: ValidSectionLink, navFrom:String = navContext) {
          SectionLauncher.LauncherFactory.fromLink(link).startActivity(activity, navFrom)
    }


    /**
     * Uses request code 23423. The listener ignores the result code and data, so the muted-sources
     * callback fires on every return from MuteActivity, including a cancel.
     */
    fun openMuteActivity() {
        activity.startActivityForResultWithListener(
            Intent(activity, MuteActivity::class.java),
            23423
        ) { resultCode: Int, requestCode: Int, data: Intent? -> notifyMutedSourcesChanged?.invoke() }
    }

    /**
     * The metric type picks the destination, and any string not listed falls through to the empty
     * else branch and does nothing.
     */
    fun onProfileMetricClicked(metricType: String) {
        when (metricType) {
            "packageCount" -> {
                // Returns from the whole method when the profile has no user id, so nothing is
                // launched.
                val socialMediaProfilePackageID = section.getProfileUserId() ?: return
                // The %2F sequences are URL-encoded slashes, so a user id of "abc" yields
                // "flipboard/list%2Fpackage%2Fabc".
                val packageUrl = "flipboard/list%2Fpackage%2F$socialMediaProfilePackageID"
                val launcherInfo = SectionLauncher.LauncherFactory.fromSectionFull(packageUrl)
                launcherInfo.startActivity(activity, "profile")
            }
            "magazineCount" -> {
                ActivityNavigator.openMagazines(
                    activity,
                    section,
                    "profile"
                )
            }
            "videos" -> {
                // Same URL pattern as packageCount but with "videos", and it is skipped without a
                // return when there is no user id.
                section.getProfileUserId()?.let {
                    val packageUrl = "flipboard/list%2Fvideos%2F$it"
                    val launcherInfo = SectionLauncher.LauncherFactory.fromSectionFull(packageUrl)
                    launcherInfo.startActivity(activity, "profile")
                }
            }
            "follower" -> {
                val bottomSheetDialog = BottomSheetDialog(activity)
                // Returns before setContentView and show when there is no user id, so the dialog
                // created just above is never displayed.
                val view = FollowersListView(activity, section.getProfileUserId() ?: return)
                bottomSheetDialog.setContentView(view.view)
                bottomSheetDialog.show()
            }
            "favorite" -> {
                // Passes the user id through even when it is null, leaving that case to
                // ActivityNavigator.
                ActivityNavigator.openFavorites(
                    activity,
                    section.getProfileUserId(),
                    "profile"
                )
            }
            else -> {}
        }
    }

    /**
     * Shows the hide dialog only when both the group title and the item's opt-out link are
     * non-null, and otherwise does nothing.
     */
    fun optOutSection(groupItem: GroupItem<FeedItem>) {
        val dialogTitle = groupItem.title
        val link = groupItem.legacyItem.optOutSectionLink
        if (dialogTitle != null && link != null) {
            SectionBoardActions.showHideFranchiseDialog(
                activity,
                section,
                groupItem.legacyItem,
                link,
                dialogTitle,
            )
        }
    }

    fun openOverflowMenu(
        item: FeedItem,
        overflowButton: View,
        showFlip: Boolean,
        showLike: Boolean,
        showShare: Boolean,
    ) {
        // This is the only place that passes a fifth, true argument to SectionNavParams. The menu
        // is anchored on overflowButton and receives the three visibility flags.
        FeedActionsHandler.openFeedSection(
            SectionNavParams(
                activity,
                section,
                navContext,
                navFromItem?.isPromoted ?: false,
                true
            ),
            ActionBarAnchor.ItemActionBarAnchor(
                item,
                overflowButton,
                showLike,
                showFlip,
                showShare
            )
        )
    }
    fun onClickPlayPause(audioItem: AudioItem<FeedItem>) {
       // Runs in the activity's lifecycleScope, so the coroutine is cancelled when the activity is
       // destroyed.
       activity.lifecycleScope.launch {
           // Toggles playback: pauses if this exact item is playing, otherwise plays it within the
           // held section.
           val audioPlayer = AudioPlayer.getInstance(activity)
           // Check if the audio item is already playing
           if (audioPlayer.isPlaying(audioItem)) {
               // If it is, pause it
               audioPlayer.pause()
           } else {
               audioPlayer.play(
                   audioItem,
                   section,
               )
           }
       }
    }

    fun showOverflowMenu(anchorView: View, navFrom: String) {
        // Prefers parentSection over the held section. The branches are checked in order:
        // magazine, user profile, board, community group or topic, then dynamic feed. A section
        // matching none of them gets no menu.
        val targetSection = parentSection ?: section
        if (targetSection.isMagazine()) {
            // Looks the magazine up among the current user's magazines by the section meta's
            // magazineTarget, and shows nothing when it is not found.
            val magazine =
                FlipboardManager.getInstance().user.getMagazine(
                    targetSection.getMeta().magazineTarget
                )
            if (magazine != null) {
                MagazineHelper.showMagazineMenu(
                    activity,
                    targetSection,
                    magazine,
                    UsageEvent.MethodEventData.overflow_menu,
                    navFrom
                )
            }
        } else if (targetSection.isUserProfile()) {
            // Profiles and the board-like sections below report UsageEvent.MethodEventData.cover,
            // while magazines report overflow_menu.
            SectionBoardActions.showSectionOptions(
                activity,
                targetSection,
                UsageEvent.MethodEventData.cover,
                navFrom
            )
        } else if (targetSection.isBoard() || targetSection.isCommunityGroup() || targetSection.isTopicFeed()) {
            BoardCustomizePresenter.show(
                activity,
                targetSection,
                UsageEvent.MethodEventData.cover,
                navFrom
            )
        } else if (targetSection.getMeta().dynamicFeed) {
            // Only this branch uses anchorView, showing a single "hide permanently" entry anchored
            // to it.
            val menu = OverflowMenu(activity, anchorView)
            menu.addItemById(
                R.string.hide_permanently
            ) {
                // The hide request's result is discarded through EmptyConsumer, and nothing here
                // refreshes the feed afterwards.
                SectionActionsApi.hideSection(targetSection).subscribe(
                    EmptyConsumer()
                )
            }
            menu.show()
        }
    }

    /**
     * Shares the item with the handler's navContext and the promoted flag.
     */
    fun openItemShare(item: FeedItem) {
        FeedActionsHandler.share2(
            SectionNavParams(activity, section, navContext, navFromItem?.isPromoted ?: false),
            CoreActionSource.ItemSource(item)
        )
    }

    fun openSectionShare(navFrom: String) {
        // A section share marks the section in sectionFlags, just as opening a non-section item
        // does in openItem.
        model?.sectionFlags?.let { it.put(section, true) }
        FeedActionsHandler.share2(
            SectionNavParams(activity, section, navFrom),
            CoreActionSource.SectionSource(section)
        )
    }

}
