/*
 * Turns social actions from feed items into like, comment, flip, share, repost and boost calls.
 * createActionHandler builds the entry point: a lambda that picks a per-action routine and reads
 * its inputs from provider functions only when an action fires. Every routine reads the activity,
 * the current section, the navFrom source and the promoted-item flag from SectionNavParams. Most
 * routines do nothing when the current section is null. Some are @JvmStatic so Java callers can
 * reach them directly. The federation dialogs can send users to help content in place of a like or
 * comment.
 */
package flipboard.gui.section

import ads2.HelpshiftSupport as HelpCenter
import android.app.Activity
import android.content.Context
import androidx.lifecycle.lifecycleScope
import app.prefs.ViewUtils
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.share.ShareRepository
import dagger.hilt.android.EntryPointAccessors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.FlipboardManager
import flipboard.util.WebActions
import kotlinx.coroutines.launch
import observers.EmptyConsumer
import social.FeedActionTracker
import text.RxSequence

object FeedActionsHandler {
    /**
     * Providers are called each time an action fires, not when the handler is built, so each call
     * sees the caller's state at tap time. Each action calls only the providers it needs.
     */
    fun createActionHandler(
        provideContext: () -> SectionNavParams,
        provideLikeInfo: () -> FeedItemViewHolder,
        provideCommentInfo: () -> CommentsDisplayOptions,
        provideFlipInfo: () -> FeedActionInfo,
        provideShareInfo: () -> CoreActionSource,
        provideExternalRepostInfo: () -> FeedActionInfo,
        provideMastodonBoostInfo: () -> FeedItemContainer,
    ): (action: SocialAction, useActionsV2: Boolean, isUserInFederationEdu: Boolean) -> Unit = {
        action: SocialAction, useActionsV2: Boolean, isUserInFederationEdu: Boolean ->
        when(action) {
            SocialAction.LIKE -> {
                // provideLikeInfo is only called when the user is in federation education, because
                // && stops early. For an item whose service is "activity", the explanation dialog
                // replaces the like entirely.
                if (isUserInFederationEdu && "activity" == provideLikeInfo().service) {
                    showLikeUnfederatedDialog(provideContext().flipboardActivity)
                } else if (useActionsV2) postLike(provideContext(), provideCommentInfo()) else likeItem(provideContext(), provideLikeInfo())
            }

            SocialAction.COMMENT -> handleComment(provideContext(), provideCommentInfo())

            // With V2, FLIP goes through postComment, which calls FeedActionTracker.flipItem.
            // Otherwise it opens the flip flow for the FeedActionInfo target.
            SocialAction.FLIP -> if (useActionsV2) postComment(
                provideContext(),
                provideCommentInfo()
            ) else openInfo(
                provideContext(),
                provideFlipInfo()
            )

            SocialAction.SHARE -> share2(provideContext(), provideShareInfo())
            // External repost shares openInfo with the legacy flip path and differs only in which
            // provider supplies the target.
            SocialAction.EXTERNAL_REPOST -> openInfo(provideContext(), provideExternalRepostInfo())
            SocialAction.MASTODON_BOOST -> mastodonBoost(provideContext(), provideMastodonBoostInfo())
        }
    }

    @JvmStatic
    fun openInfo(context: SectionNavParams, info: FeedActionInfo) {
        // Each target type maps to its own WebActions flip call. An item with no externalServiceId
        // is flipped under "flipboard". Section flips pass neither the current section nor the
        // promoted flag.
        when (info) {
            is FeedActionInfo.ItemInfo -> WebActions.flipItem(
                context.flipboardActivity,
                info.externalServiceId ?: "flipboard",
                context.section,
                info.item,
                context.navFrom,
                info.topicName,
                context.isNavFromItemPromoted
            )

            is FeedActionInfo.SectionInfo -> {
                WebActions.flipSection(
                    context.flipboardActivity,
                    info.section,
                    context.navFrom
                )
            }
            is FeedActionInfo.UrlInfo -> WebActions.flipUrl(
                context.flipboardActivity,
                info.url,
                context.section,
                context.navFrom
            )
        }
    }

    fun mastodonBoost(context: SectionNavParams, info: FeedItemContainer) {
        // When the item has a flipAttributionItem, the boost is sent for that item's
        // socialActivityId.
        val item2 = info.item.flipAttributionItem ?: info.item
        // The request runs on the IO scheduler and is observed on main, so the completion toast is
        // shown on the main thread. doOnComplete does not fire on error, so a failed boost shows
        // no toast.
        RxSequence.observeOnMain(RxSequence.subscribeOnIo(FlipboardManager.instance.configProvider.apiService
            .share(item2.socialActivityId)))
            .doOnComplete { showShareAlert(info, context) }
            .subscribe(EmptyConsumer())
    }

    private fun showShareAlert(
        feedItemContainer: FeedItemContainer,
        infoAndContext: SectionNavParams
    ) {
        // The alert text comes from the config service for the container item's own service, not
        // the attribution item. A null title means no toast.
        FlipboardManager.instance.getOrCreateConfigService(feedItemContainer.item.service)
            .pastTenseShareAlertTitle()
            ?.let {
                ViewUtils.showToast(infoAndContext.flipboardActivity, it)
            }
    }

    @JvmStatic
    fun openFeedSection(
        context: SectionNavParams,
        info: ActionBarAnchor
    ) {
        // Without a current section, no overflow menu is shown.
        val section = context.section ?: return
        when (info) {
            is ActionBarAnchor.ItemActionBarAnchor -> {
                // Only the item anchor case acts. The anchor's show flags and the scrolling state
                // decide what the menu offers.
                ItemOverflowMenu.showOverflowMenu(
                    context.flipboardActivity,
                    info.anchorView,
                    info.item,
                    section,
                    info.showLike,
                    info.showFlip,
                    info.showShare,
                    context.isScrolling,
                    context.isNavFromItemPromoted
                )
            }
        }
    }

    /**
     * Records the like through FeedActionTracker and passes the magazine comment options along. It
     * is a no-op when the section is null.
     */
    fun postLike(context: SectionNavParams, info: CommentsDisplayOptions) {
        when (info) {
            is CommentsDisplayOptions.CommentsDisplayItemOptions -> {
                context.section?.let {
                    FeedActionTracker.likeItem(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.magazineSectionComments
                    )
                }
            }
        }
    }

    /**
     * Opens comments for the item. expandCaptionOnOpen controls whether the caption starts
     * expanded. Nothing happens without a current section.
     */
    @JvmStatic
    fun handleComment(context: SectionNavParams, info: CommentsDisplayOptions) {
        when (info) {
            is CommentsDisplayOptions.CommentsDisplayItemOptions -> {
                context.section?.let {
                    FeedActionTracker.openComments(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.expandCaptionOnOpen,
                        info.magazineSectionComments
                    )
                }
            }
        }
    }

    /**
     * The body calls FeedActionTracker.flipItem; this is the FLIP route taken when V2 actions are
     * on.
     */
    fun postComment(context: SectionNavParams, info: CommentsDisplayOptions) {
        when (info) {
            is CommentsDisplayOptions.CommentsDisplayItemOptions -> {
                context.section?.let {
                    FeedActionTracker.flipItem(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.magazineSectionComments
                    )
                }
            }
        }
    }

    /**
     * Toggles rather than sets the like, so repeated taps alternate. The holder's itemView and
     * service go to WebActions for the update.
     */
    fun likeItem(context: SectionNavParams, info: FeedItemViewHolder) {
        when (info) {
            is FeedItemViewHolder.FeedItemHolder -> {
                context.section?.let {
                    WebActions.toggleLike(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.itemView,
                        info.service,
                        context.isNavFromItemPromoted
                    )
                }
            }
        }
    }

    @JvmStatic
    fun share2(context: SectionNavParams, info: CoreActionSource) {
        // Runs in the activity's lifecycleScope, so the share work is cancelled if the activity is
        // destroyed. The ShareRepository is looked up through the Hilt entry point on every call.
        context.flipboardActivity.lifecycleScope.launch {
            val shareService =
                EntryPointAccessors.fromApplication(context.flipboardActivity.applicationContext, ShareProvider::class.java)
                    .getShareService()
            // An item share passes the item with the current section as context. A section share
            // passes both the shared section and the section the user is in.
            when (info) {
                is CoreActionSource.ItemSource -> shareService.share(
                    context.flipboardActivity,
                    info.item,
                    context.section,
                    context.navFrom,
                    context.isNavFromItemPromoted
                )
                is CoreActionSource.SectionSource -> {
                    shareService.shareSection(
                        context.flipboardActivity,
                        info.section,
                        context.section,
                        context.navFrom,
                        context.isNavFromItemPromoted
                    )
                }
            }
        }
    }

    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        // FeedLinkNavigator picks the destination from the link, then navigates with the given
        // navFrom.
        FeedLinkNavigator.fromLink(link).navigate(context, navFrom)
    }

    /**
     * Lets this object, which is not injected, reach the ShareRepository from the application
     * component through EntryPointAccessors.
     */
    interface ShareProvider {
        fun getShareService(): ShareRepository
    }


    fun showLikeUnfederatedDialog(context: Context) {
        // The negative button opens help. The positive button has a null listener, so it only
        // dismisses the dialog.
        MaterialAlertDialogBuilder(context)
            .setTitle(flipboard.core.R.string.federation_edu_action_like_for_unfederated_users_title)
            .setMessage(flipboard.core.R.string.federation_edu_action_like_for_unfederated_users_message)
            .setNegativeButton(
                flipboard.core.R.string.profile_view_get_started_button_title
            ) { _, _ -> openLikeFederationHelp(context) }
            .setPositiveButton(flipboard.core.R.string.ok_button, null)
            .show()
    }

    fun showCommentUnfederatedDialog(context: Context) {
        // This dialog has the same layout as the like dialog, but with comment strings and the
        // general federation help route.
        MaterialAlertDialogBuilder(context)
            .setTitle(flipboard.core.R.string.federation_edu_action_comment_for_unfederated_users_title)
            .setMessage(
                flipboard.core.R.string.federation_edu_action_comment_for_unfederated_users_message
            )
            .setNegativeButton(
                flipboard.core.R.string.profile_view_get_started_button_title
            ) { _, _ -> openFederationHelp(context) }
            .setPositiveButton(flipboard.core.R.string.ok_button, null)
            .show()
    }

    /** A magazine comment takes no reply here; the dimmed reply button explains why. */
    fun onMagazineCommentReply(context: Context) = showCommentUnfederatedDialog(context)

    private fun openFederationHelp(context: Context) {
        // The help center needs an Activity. With any other Context, the button just closes the
        // dialog.
        if (context is Activity) {
            HelpCenter.openPublication(
                context,
                "1645"
            )
        }
    }

    private fun openLikeFederationHelp(context: Context) {
        // This also returns silently unless the context is an Activity.
        if (context is Activity) {
            HelpCenter.openPublication(
                context,
                "1645"
            )
        }
    }
}
