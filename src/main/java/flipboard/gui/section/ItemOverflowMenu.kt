package flipboard.gui.section

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import app.prefs.ViewUtils
import customfeed.CustomFeedTuningPresenter
import text.StringFormatter
import text.MapUtils
import text.observeOnMain
import text.subscribeOnIo
import extensions.toCopyableUrl
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AppDialog
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigLoader
import flipboard.service.ConfigSettingHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserData
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ItemShare
import flipboard.util.WebActions
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import observers.EmptyConsumer
import rx.LifecycleBinder
import app.settings.FeatureSettingsFragment
import ads2.ActionRow
import ads2.ActionSheet
import ads2.AppRestarter
import ads2.TextLinkifier
import ads2.ActivityNavigator
import ads2.isImageSaveable
import ads.reporting.UsageEventFactory

/**
 * The object has no properties, so all per-menu state lives in local sets and Ref holders created
 * when a sheet is built, and two open sheets never share selections.
 */
object ItemOverflowMenu {

    private fun boostItem(
        activity: FlipboardActivity,
        section: Section,
        navForm: String,
        feedItem: FeedItem,
        actionRow: ActionRow
    ) {
        // Wraps the activity, section and nav origin in SectionNavParams and the item in a
        // FeedItemContainer, then passes both to the boost handler on FeedActionsHandler.
        FeedActionsHandler.mastodonBoost(
            SectionNavParams(activity, section, navForm),
            FeedItemContainer(feedItem)
        )
    }

    private fun toggleBookmark(
        isBookmarked: Boolean,
        feedItem: FeedItem,
        actionRow: ActionRow
    ) {

        // isBookmarked is the state captured when the menu was built and is not read again here:
        // true sends deleteBookmark and false sends addBookmark, both keyed by the item's
        // socialActivityId and the current user's uid. The item's local flag changes only inside
        // doOnComplete, so a request that does not complete leaves the flag, and the label on the
        // next menu, as they were.
        if (isBookmarked) {
            FlipboardManager.instance
                .configProvider.apiService
                .deleteBookmark(
                    feedItem.socialActivityId,
                    FlipboardManager.instance.user.uid
                )
                .doOnComplete { unbookmarkItem(feedItem) }
                .subscribeOnIo()
                .subscribe(EmptyConsumer())
        } else {
            FlipboardManager.instance
                .configProvider.apiService
                .addBookmark(
                    feedItem.socialActivityId,
                    FlipboardManager.instance.user.uid
                )
                .doOnComplete { bookmarkItem(feedItem) }
                .subscribeOnIo()
                .subscribe(EmptyConsumer())
        }

    }

    /**
     * Called only from toggleBookmark's completion callback, so the local flag follows the server
     * result rather than the tap; bookmarkItem below is its counterpart.
     */
    private fun unbookmarkItem(feedItem: FeedItem) {
        feedItem.isBookmarked = false
    }

    private fun bookmarkItem(feedItem: FeedItem) {
        feedItem.isBookmarked = true
    }

    private fun followAuthor(
        authorSectionLink: FeedSectionLink,
        feedItem: FeedItem,
        actionRow: ActionRow
    ) {

        // Sends a one-element follow list holding the author's userID together with the item's
        // service, and null as the third argument. Nothing on the item or in the menu changes
        // afterwards, so the Follow row's label stays the same the next time the menu opens.
        FlipboardManager.instance.configProvider.apiService
            .followUsers(listOf(authorSectionLink.userID), feedItem.service, null)
            .subscribeOnIo()
            .subscribe(EmptyConsumer())

    }

    private fun saveImage(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        actionRow: ActionRow
    ) {
        // This row is offered only when isImageSaveable() holds for the item, so this is the only
        // path from the overflow menu to ItemShare.saveImage.
        ItemShare.saveImage(activity, feedItem, section)
    }

    private fun reportItem(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navForm: String,
        actionRow: ActionRow
    ) {
        // Opens the report sheet rather than reporting directly. The nav origin passed in is
        // reused for every report event logged from that sheet.
        showReportMenu(activity, feedItem, section, navForm)
    }

    private fun removeFromMagazine(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        actionRow: ActionRow
    ) {
        WebActions.removeItem(activity, feedItem, section)
    }

    private fun promoteToCover(feedItem: FeedItem, section: Section, navForm: String, actionRw: ActionRow) {
        // Passes overflow_menu as the method data so the promotion is tagged with this entry
        // point, along with the nav origin.
        WebActions.promoteToCover(feedItem, section, UsageEvent.MethodEventData.overflow_menu, navForm)
    }

    private fun likeItem(
        activity: FlipboardActivity,
        section: Section,
        navForm: String,
        feedItem: FeedItem,
        view: View,
        actionRow: ActionRow
    ) {
        // The anchor view that opened the menu, not a view of the sheet, is wrapped with the item
        // as the holder's itemView.
        FeedActionsHandler.likeItem(
            SectionNavParams(activity, section, navForm),
            FeedItemViewHolder.FeedItemHolder(feedItem, itemView = view)
        )
    }

    private fun showLessLikeThis(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        muteHeaderText: CharSequence?,
        navForm: String,
        actionRow: ActionRow
    ) {
        // Receives the reason text already built for the overflow header, so the show-less sheet
        // shows the same linkified header.
        showLessMenu(activity, feedItem, section, muteHeaderText, navForm)
    }

    private fun togglePinItem(
        feedItem: FeedItem,
        section: Section,
        activity: FlipboardActivity,
        actionRow: ActionRow
    ) {
        // Pinning uses the user's followAuthor and unfollowAuthor calls with the section's
        // magazineTarget: pin also sends the item id, unpin does not. The direction comes from
        // feedItem.pinned at tap time. PinItemListener flips that flag only on success, so a
        // failed call leaves it unchanged.
        val pinItemListener = PinItemListener(feedItem, section, activity)
        if (!feedItem.pinned) {
            FlipboardManager.instance.user
                .followAuthor(
                    section.meta.magazineTarget,
                    feedItem.id,
                    pinItemListener
                )
        } else {
            FlipboardManager.instance.user
                .unfollowAuthor(
                    section.meta.magazineTarget,
                    pinItemListener
                )
        }
    }

    private fun flipItemIntoMagazine(
        activity: FlipboardActivity,
        section: Section,
        navForm: String,
        feedItem: FeedItem,
        actionSheet: ActionSheet,
        actionRow: ActionRow
    ) {
        // Start Add to Magazine flow
        FeedActionsHandler.openInfo(
            SectionNavParams(activity, section, navForm), FeedActionInfo.ItemInfo(feedItem)
        )
        // Closes the overflow sheet once the add-to-magazine flow has been started.
        actionSheet.dismiss()
    }

    private fun shareItem(
        activity: FlipboardActivity,
        section: Section,
        navForm: String,
        isSectionNavFromItemPromoted: Boolean,
        feedItem: FeedItem,
        actionRow: ActionRow
    ) {
        // Unlike the other handlers, share also forwards isSectionNavFromItemPromoted into
        // SectionNavParams. The value comes from showOverflowMenu's isNavFromItemPromoted
        // argument.
        FeedActionsHandler.share2(
            SectionNavParams(activity, section, navForm, isSectionNavFromItemPromoted),
            CoreActionSource.ItemSource(
                feedItem
            )
        )
    }

    private fun viewOnWeb(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navForm: String, actionRW: ActionRow) {
        // Opens the page first and then logs tap_view_on_web. The event carries the section, the
        // item, the item's service and the nav origin.
        WebActions.openOnWeb(activity, feedItem)
        val usageEvent = UsageEventFactory.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_view_on_web,
            section,
            feedItem,
            feedItem.service
        )
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navForm)
        usageEvent.submit()
    }

    private fun copyLink(activity: FlipboardActivity, link: String, actionRW: ActionRow) {
        // link is the toCopyableUrl result computed when the menu was built. The string resource
        // is the confirmation shown once the link is on the clipboard.
        ViewUtils.copyToClipboard(activity, link, R.string.copied_link_to_clipboard)
    }

    private fun reportOffTopic(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navForm: String,
        boards: List<ReportableTopic>,
        actionRow: ActionRow
    ) {
        // boards is the list of id and title pairs that showReportMenu built from the item's
        // related topics.
        showOffTopicDialog(activity, feedItem, section, navForm, boards)
    }

    private fun submitOffTopicReports(
        selectedTopics: MutableSet<ReportableTopic>,
        feedItem: FeedItem,
        section: Section,
        navForm: String,
        sheet: ActionSheet,
        it: View
    ) {
        // Joins titles in selection order, since mutableSetOf keeps insertion order. For example,
        // picking topics titled Art then Design gives "Art,Design". An empty selection gives an
        // empty string, which logShowLess leaves out of target_id.
        val offTopicReasonUsage = selectedTopics.map { it.title }.joinToString(",")
        // success is true only when at least one topic was chosen, so confirming with nothing
        // selected is logged as an unsuccessful off_topic attempt.
        logShowLess(
            feedItem,
            section,
            !selectedTopics.isEmpty(),
            "off_topic",
            offTopicReasonUsage,
            navForm
        )
        // Group sections flag the item as reportGroupPost and all other sections as offtopic. The
        // same type is used for every selected topic.
        val postType =
            if (section.isGroup) "reportGroupPost" else "offtopic"
        // Sends one flag request per selected topic. Each request is fired on its own, with no
        // batching and no ordering between them.
        for (topic in selectedTopics) {
            val flagItemObservable = FlipboardManager.instance.configProvider.apiService
                .flagItem(
                    feedItem.socialActivityId,
                    topic.remoteId,
                    feedItem.sourceURL,
                    postType
                )

            flagItemObservable.subscribeOnIo()
                .subscribe(EmptyConsumer())
        }

        // Posts the OFF_TOPIC notice only when something was reported. ItemEventConsumer shows
        // that notice as a thank-you message.
        if (!selectedTopics.isEmpty()) {
            FlipboardManager.instance.user
                .itemFeedbackEvents
                .post(
                    UserData.ItemFeedbackNotice(
                        UserData.ItemFeedbackType.OFF_TOPIC,
                        feedItem
                    )
                )
        }
        // The sheet is closed only from this confirm handler, because the topic rows were added
        // with dismissOnClick false.
        sheet.dismiss()
    }

    private fun reportPaywall(feedItem: FeedItem, section: Section, navForm: String, actionRow: ActionRow) {

        // Flags against sectionIdToReportWhenFlagged when the item carries one, and otherwise
        // against the current section's remoteId. The log entry and the REPORT_PAYWALL notice
        // follow at once and do not wait for the request's result.
        FlipboardManager.instance.configProvider.apiService
            .flagItem(
                feedItem.socialActivityId, feedItem.sectionIdToReportWhenFlagged
                    ?: section.remoteId,
                feedItem.sourceURL, "paywall"
            )
            .subscribeOnIo()
            .subscribe(EmptyConsumer())
        logShowLess(feedItem, section, true, "paywall", null, navForm)
        FlipboardManager.instance.user
            .itemFeedbackEvents
            .post(
                UserData.ItemFeedbackNotice(
                    UserData.ItemFeedbackType.REPORT_PAYWALL,
                    feedItem
                )
            )

    }

    private fun reportIntrusiveAd(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navForm: String, actionRow: ActionRow) {
        // This is the only report kind that passes isMute false to the confirmation. actionType
        // "intrusiveads" goes to the confirmation, while "intrusive_ad" is the target_id logged
        // when the user picks an option there.
        addItemActionRow(
            activity,
            feedItem,
            section,
            navForm,
            "intrusiveads",
            "intrusive_ad",
            false
        )

    }

    private fun reportInfringement(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navForm: String, actionRow: ActionRow) {
        showCopyrightMenu(activity, feedItem, section, navForm)
    }

    private fun reportOffensive(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navForm: String, actionRow: ActionRow) {
        // Uses the same string as both action type and event type, with isMute true, just like the
        // nsfw and objectionable reports below.
        addItemActionRow(
            activity,
            feedItem,
            section,
            navForm,
            "offensive",
            "offensive",
            true
        )
    }

    private fun reportNsfw(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navForm: String, actionRow: ActionRow) {
        addItemActionRow(
            activity,
            feedItem,
            section,
            navForm,
            "nsfw",
            "nsfw",
            true
        )

    }

    private fun reportObjectionable(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navForm: String, actionRow: ActionRow) {
        addItemActionRow(
            activity,
            feedItem,
            section,
            navForm,
            "objectionable",
            "objectionable",
            true
        )

    }

    /**
     * Confirm handler for the plain show-less sheet, used when topic tuning is not available. It
     * reads the Ref flags at click time, so it sees the last state of the mute toggle. Domain
     * muting is logged here before the mute call, while author muting is logged inside muteAuthor.
     */
    private fun showLessConfirmed(
        muteDomainNew: BooleanRef,
        feedItem: FeedItem,
        section: Section,
        navForm: String,
        muteProfileNew: BooleanRef,
        sheet: ActionSheet,
        it: View
    ) {
        if (muteDomainNew.element) {
            logShowLess(feedItem, section, true, "mute_domain", null, navForm)
            FlipboardManager.instance.user.muteSourceDomain(feedItem.sourceDomain)
        }
        if (muteProfileNew.element) {
            muteAuthor(feedItem, section, navForm)
        }
        sheet.dismiss()
    }

    /**
     * Cancelling the report sheet logs a report event with success 0 and a null target_id.
     */
    private fun onReportCancelled(
        feedItem: FeedItem,
        section: Section,
        navForm: String,
        i: DialogInterface?
    ) {
        logReportEvent(feedItem, section, false, null, navForm)
    }

    /**
     * Cancelling the show-less sheet, on either of its paths, logs show_less with method show_less
     * and success 0.
     */
    private fun onShowLessDismissed(
        feedItem: FeedItem,
        section: Section,
        navForm: String,
        i: DialogInterface?
    ) {
        logShowLess(feedItem, section, false, "show_less", null, navForm)
    }

    private fun onCopyrightCancelled(feedItem: FeedItem, section: Section, navForm: String, i: DialogInterface?) {
        logReportEvent(feedItem, section, false, null, navForm)
    }

    /**
     * Add topic rows and mute actions asynchronously (if needed)
     */
    private fun addShowLessRows(
        sheet: ActionSheet,
        context: Context,
        feedItem: FeedItem,
        section: Section,
        navForm: String
    ) {
        // State shared by the asynchronous row callbacks and the confirm listener. Row toggles add
        // to and remove from these sets, and submitNotInterested reads all of them when confirm is
        // pressed.
        val topicsToRemove = mutableSetOf<FeedSectionLink>()
        val topicsToMute = mutableSetOf<FeedSectionLink>()
        val sectionsToUnfollow = mutableSetOf<Section>()
        val selectedTopics = mutableSetOf<FeedSectionLink>()
        val muteProfileNew = BooleanRef()
        val muteDomainNew = BooleanRef()
        val sectionVersion = IntRef()
        // -1 means no board version has been loaded. submitNotInterested and the checks that
        // decide whether to show mute toggles treat -1 as no board data, and then skip board
        // updates.
        sectionVersion.element = -1

        val sectionLinks = feedItem.reason?.sectionLinks
        // For example, reason links of types topic, board and topic give hasTopicLink true,
        // boardLink the board link, and boardLinks the two topic links. boardLinks holds every
        // link whose feedType is not board.
        val hasTopicLink = sectionLinks?.any { it.feedType == "topic" } == true
        val boardLink = sectionLinks?.firstOrNull { it.feedType == "board" }
        val boardLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        // Stays null until TopicBoardsCallback or BoardSectionsCallback fills it in. A null value
        // blocks the board update on confirm.
        val boardID = ObjectRef<String>()

        // The board-aware path runs only when the reason names both a board and at least one
        // topic. Otherwise internal builds fetch the current section's board info, and other
        // builds add rows at once with no network call.
        if (boardLink != null && hasTopicLink) {
            sheet.setLoading(true)
            // doOnNext adds the board's own rows first, and doFinally then adds the related-topic
            // and mute rows below them. doFinally also runs after an error or disposal, so the
            // topic and mute rows still appear if the boards fetch fails.
            FlipboardManager.instance.configProvider.fetchUserBoards()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext(TopicBoardsCallback(sheet, sectionVersion, boardID, boardLinks, boardLink, context, sectionsToUnfollow, topicsToRemove))
                .unsubscribeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally {
                    addRowsAfterBoardsLoaded(
                        sheet,
                        context,
                        feedItem,
                        selectedTopics,
                        topicsToMute,
                        boardLinks,
                        sectionVersion,
                        boardID,
                        muteDomainNew,
                        muteProfileNew
                    )
                }
                .subscribe(EmptyConsumer())
        } else {
            // In this branch the board id comes from section.boardId, not from a link in the
            // item's reason.
            if (FlipboardManager.instance.isInternalBuild) {
                sheet.setLoading(true)
                // Rows are added only in BoardSectionsCallback when the response succeeds.
                // doFinally here only clears the loading state.
                FlipboardManager.instance.configProvider.apiService
                    .getBoardInfo(section.boardId)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext(
                        BoardSectionsCallback(
                            sheet,
                            boardID,
                            section,
                            sectionVersion,
                            boardLinks,
                            context,
                            feedItem,
                            selectedTopics,
                            topicsToMute,
                            sectionsToUnfollow,
                            muteDomainNew,
                            muteProfileNew
                        )
                    )
                    .unsubscribeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally { hideLoading(sheet) }
                    .subscribe(EmptyConsumer())
            } else {
                // Path with no board data: showMuteWithLess is false, so no topic row shows a mute
                // toggle, and sectionVersion stays -1, so confirm makes no board update.
                addTopicRowsToSheet(
                    boardLinks,
                    context,
                    sheet,
                    feedItem,
                    selectedTopics,
                    topicsToMute,
                    sectionsToUnfollow,
                    muteDomainNew,
                    muteProfileNew,
                    false
                )
            }
        }


        // Registered before any asynchronous row exists. The lambda captures the shared sets and
        // Refs, so whatever the callbacks and toggles have written before the tap is what gets
        // submitted. Confirming before the boards load submits with sectionVersion -1, which skips
        // the board update.
        sheet.setConfirmClickListener { view ->
            submitNotInterested(
                boardID,
                sectionVersion,
                topicsToRemove,
                topicsToMute,
                sectionsToUnfollow,
                selectedTopics,
                feedItem,
                section,
                navForm,
                muteDomainNew,
                muteProfileNew,
                sheet,
                view
            )
        }
    }

    /**
     * Runs from doFinally on the board-aware path. Topic rows get mute toggles only when
     * TopicBoardsCallback found the reason's board, that is, when it set a version other than -1
     * and a board id. This method adds no follow rows; those come from TopicBoardsCallback, which
     * adds nothing when the board is not found.
     */
    private fun addRowsAfterBoardsLoaded(
        sheet: ActionSheet,
        context: Context,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        boardLinks: List<FeedSectionLink>,
        sectionVersion: IntRef,
        boardID: ObjectRef<String>,
        muteDomainNew: BooleanRef,
        muteProfileNew: BooleanRef
    ) {
        // Clears loading again because doFinally also runs when the fetch failed and
        // TopicBoardsCallback, which normally clears it, never ran.
        sheet.setLoading(false)
        addTopicRows(
            context,
            sheet,
            feedItem,
            selectedTopics,
            topicsToMute,
            boardLinks,
            sectionVersion.element != -1 && boardID.element != null
        )
        addMuteRows(context, sheet, feedItem, false) { muteDomain, muteAuthor ->
            setMuteFlags(
                muteDomainNew, muteProfileNew, muteDomain, muteAuthor
            )
        }
    }

    private fun submitNotInterested(
        boardID: ObjectRef<String>,
        sectionVersion: IntRef,
        topicsToRemove: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        sectionsToUnfollow: MutableSet<Section>,
        selectedTopics: MutableSet<FeedSectionLink>,
        feedItem: FeedItem,
        section: Section,
        navForm: String,
        muteDomainNew: BooleanRef,
        muteProfileNew: BooleanRef,
        sheet: ActionSheet,
        it: View
    ) {
        // Copies the holder into a local so that the null check and the later use read the same
        // value. The loaded version is sent along with the removal and exclusion lists.
        val currentBoardId = boardID.element
        if (sectionVersion.element != -1 && currentBoardId != null) {
            val removedSectionIds = topicsToRemove.map { it.remoteid }
            val excludedSectionIds = topicsToMute.map { it.remoteid }
            // Skipped when nothing was marked for removal or muting, so a confirm without board
            // edits sends no board request.
            if (!removedSectionIds.isEmpty() || !excludedSectionIds.isEmpty()) {
                FlipboardManager.instance.configProvider.apiService
                    .updateBoardRemoveSectionsAndAddExclusions(
                        currentBoardId,
                        removedSectionIds,
                        excludedSectionIds,
                        sectionVersion.element
                    )
                    .subscribeOnIo()
                    .subscribe(EmptyConsumer())
            }
        }
        // Each follow row toggled to Follow unsubscribes its section. The section's unfollow ad
        // metric value is passed when it has one.
        for (sectionToUnfollow in sectionsToUnfollow) {
            FlipboardManager.instance.user.unsubscribeSection(
                sectionToUnfollow,
                true,
                navForm,
                sectionToUnfollow.adMetricValues?.unfollow,
                null
            )
        }
        // One negative-preference call per topic marked show less. Each call carries the type
        // topic, the topic id, the current section's id and the current time in milliseconds.
        for (topic in selectedTopics) {
            FlipboardManager.instance.configProvider.apiService
                .negativePreferences("topic", topic.remoteid, section.remoteId, System.currentTimeMillis(), false)
                .subscribeOnIo()
                .subscribe(EmptyConsumer())
        }
        // joinToString runs on the links themselves, so the target_id text is whatever
        // FeedSectionLink.toString returns. An empty selection gives an empty string, which
        // logShowLess leaves out.
        val selectedTopicsUsage = selectedTopics.joinToString(",")
        logShowLess(feedItem, section, !selectedTopics.isEmpty(), "not_interesting", selectedTopicsUsage, navForm)
        // The mute flags are applied after the topic feedback. For any one sheet at most one of
        // them can be true, because addMuteRows adds either a domain row or an author row.
        if (muteDomainNew.element) {
            logShowLess(feedItem, section, true, "mute_domain", null, navForm)
            FlipboardManager.instance.user.muteSourceDomain(feedItem.sourceDomain)
        }
        if (muteProfileNew.element) {
            muteAuthor(feedItem, section, navForm)
        }
        // The url negative preference is sent on every confirm, even when no row was selected. It
        // is followed by a DISINTEREST notice, which ItemEventConsumer shows as a thank-you
        // message.
        FlipboardManager.instance.configProvider.apiService
            .negativePreferences("url", feedItem.sourceURL, section.remoteId, System.currentTimeMillis(), false)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .subscribe(EmptyConsumer())
        FlipboardManager.instance.user
            .itemFeedbackEvents
            .post(
                UserData.ItemFeedbackNotice(
                    UserData.ItemFeedbackType.DISINTEREST,
                    feedItem
                )
            )
        sheet.dismiss()
    }

    /**
     * Used as the doFinally action of the internal-build fetch, so the spinner clears on success,
     * error or disposal.
     */
    private fun hideLoading(sheet: ActionSheet) {
        sheet.setLoading(false)
    }


    private fun displayTopicSection(context: Context, navForm: String, sectionLink: ValidSectionLink) {
        // Launches the section behind a tapped link in the reason text, using the navFrom value
        // that was passed to getReasonText.
        SectionLauncher.fromLink(sectionLink).launch(context, navForm)
    }

    /**
     * Builds a link from the item's own fields when the item has a service and either a username
     * or a user id; otherwise it falls back to item.authorSectionLink. For example, service set,
     * authorUsername null and userid set give a new link with that userid, a null username, the
     * display name and the service. When no link results, nothing is muted or logged.
     */
    private fun muteAuthor(feedItem: FeedItem, section: Section, navForm: String?) {
        val authorSectionLink: FeedSectionLink?

        if (feedItem.service == null || (feedItem.authorUsername == null && feedItem.userid == null)) {
            authorSectionLink = feedItem.authorSectionLink
        } else {
            authorSectionLink = FeedSectionLink()
            authorSectionLink.userID = feedItem.userid
            authorSectionLink.username = feedItem.authorUsername
            authorSectionLink.title = feedItem.authorDisplayName
            authorSectionLink.service = feedItem.service
        }
        if (authorSectionLink != null) {
            FlipboardManager.instance.user.muteAuthor(authorSectionLink)

            // Only links with a userID can be matched to a profile section, whose remote id is
            // built from userID and service. The profile is unsubscribed only if the user follows
            // it.
            if (authorSectionLink.userID != null) {
                // see if author is in the list of sections, and unsubscribe if so
                val sectionsStore = FlipboardManager.instance.user
                val authorSection = sectionsStore
                    .getSectionByRemoteId(
                        Section.buildProfileRemoteId(
                            authorSectionLink.userID,
                            authorSectionLink.service
                        )
                    )
                if (authorSection != null && authorSection.isFollowed) {
                    FlipboardManager.instance.user
                        .unsubscribeSection(authorSection, true, navForm, null, null)
                }
            }
            logShowLess(feedItem, section, true, "mute_profile", null, navForm)
        }
    }

    /**
     * Overwrites both flags on every call, so the latest toggle wins: a domain toggle sets the
     * author flag to false, and an author toggle sets the domain flag to false.
     */
    private fun setMuteFlags(muteDomainNew: BooleanRef, muteProfileNew: BooleanRef, muteDomain: Boolean, muteAuthor: Boolean) {
        muteDomainNew.element = muteDomain
        muteProfileNew.element = muteAuthor
    }

    /**
     * Reports the author toggle's new state with the domain flag forced to false, so toggling the
     * author row off clears both flags.
     */
    private fun onMuteAuthorToggled(listener: (muteDomain: Boolean, muteAuthor: Boolean) -> Unit, isSelected: Boolean) {
        listener(false, isSelected)
    }

    /**
     * Works as a set, by the link's equality: adding a link that is already selected, or removing
     * one that is absent, changes nothing.
     */
    private fun setSelectedTopic(
        selectedTopics: MutableSet<FeedSectionLink>,
        topicLink: FeedSectionLink,
        isSelected: Boolean
    ) {
        if (isSelected) {
            selectedTopics.add(topicLink)
        } else {
            selectedTopics.remove(topicLink)
        }
    }

    /**
     * Action-row form used in the overflow sheet: a tap is an immediate mute request with no
     * toggle state, so the listener always receives true and false.
     */
    private fun muteDomainAction(listener: (muteDomain: Boolean, muteAuthor: Boolean) -> Unit, actionRow: ActionRow) {
        listener(true, false)
    }

    /**
     * Toggle-row form: the domain flag follows the row's selection and the author flag is cleared.
     */
    private fun onMuteDomainToggled(listener: (muteDomain: Boolean, muteAuthor: Boolean) -> Unit, isSelected: Boolean) {
        listener(isSelected, false)
    }

    /**
     * Counterpart of muteDomainAction for the author row: it always reports false and true.
     */
    private fun muteAuthorAction(listener: (muteDomain: Boolean, muteAuthor: Boolean) -> Unit, actionRow: ActionRow) {
        listener(false, true)
    }

    /**
     * Called from the report confirmation's mute option; logs the report with success 1 and the
     * event type as target_id.
     */
    private fun onMuteItemClicked(feedItem: FeedItem, section: Section, reportType: String?, navForm: String?, it: View) {
        logReportEvent(feedItem, section, true, reportType, navForm)
    }

    /**
     * Called from the confirmation's unmute option; logs the same report event with success 0.
     */
    private fun onUnmuteItemClicked(feedItem: FeedItem, section: Section, reportType: String?, navForm: String?, it: View) {
        logReportEvent(feedItem, section, false, reportType, navForm)
    }

    /**
     * Shared by every show-less and mute path. success is stored as 1 or 0. nav_from is always
     * set, even when null, while target_id is set only for a non-null, non-empty targetId.
     */
    fun logShowLess(
        feedItem: FeedItem,
        section: Section,
        success: Boolean,
        method: String,
        targetId: String?,
        navFrom: String?
    ) {

        val usageEvent = UsageEventFactory.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.show_less,
            section,
            feedItem,
            null
        )
        usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.method, method)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (targetId != null && !targetId.isEmpty()) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        usageEvent.submit()
    }

    /**
     * Adds rows in a fixed order: a follow row for each non-board reason link the user follows,
     * then related-topic rows that skip those links, then the mute row.
     */
    private fun addTopicRowsToSheet(
        boardLinks: List<FeedSectionLink>,
        context: Context,
        sheet: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        sectionsToUnfollow: MutableSet<Section>,
        muteDomainNew: BooleanRef,
        muteProfileNew: BooleanRef,
        showMuteWithLess: Boolean
    ) {
        for (boardLink in boardLinks) {
            addFollowRow(context, sheet, sectionsToUnfollow, boardLink)
        }
        addTopicRows(context, sheet, feedItem, selectedTopics, topicsToMute, boardLinks, showMuteWithLess)
        addMuteRows(context, sheet, feedItem, false) { muteDomain, muteAuthor ->
            setMuteFlags(
                muteDomainNew, muteProfileNew, muteDomain, muteAuthor
            )
        }
    }

    /**
     * Inflates a topic row with a select toggle and an optional mute toggle.
     */
    private fun createTopicRow(
        context: Context,
        sheet: ActionSheet,
        topic: CharSequence,
        defaultAction: Int,
        selectedAction: Int,
        showMute: Boolean = false,
        actionListener: (isSelected: Boolean) -> Unit,
        muteListener: ((isSelected: Boolean) -> Unit)? = null
    ): View {
        // Each call inflates a new row from the same layout and returns it; the caller adds it to
        // the sheet.
        val customView = sheet.inflateRow(R.layout.item_action_topic_disinterest_submenu_list_item)
        val topicNameTextView = customView.findViewById<TextView>(R.id.topic_name)
        topicNameTextView.text = topic
        val muteTopicCTA = customView.findViewById<TextView>(R.id.item_action_topic_disinterest_topic_mute)
        // The mute control appears only when the caller asks for it and the build is internal.
        // Otherwise it is GONE, so it takes no space in the row.
        if (FlipboardManager.instance.isInternalBuild && showMute) {
            muteTopicCTA.setOnClickListener { view ->
                toggleMuteSelected(muteTopicCTA, context, muteListener, view)
            }
            muteTopicCTA.visibility = View.VISIBLE
        } else {
            muteTopicCTA.visibility = View.GONE
        }

        val topicSelectTextView = customView.findViewById<TextView>(R.id.topic_select)
        // The row starts unselected and shows defaultAction. toggleTopicChip switches the label to
        // selectedAction and back.
        topicSelectTextView.setText(defaultAction)
        topicSelectTextView.setOnClickListener { view ->
            toggleTopicChip(
                customView,
                topicNameTextView,
                context,
                topicSelectTextView,
                selectedAction,
                defaultAction,
                actionListener,
                view
            )
        }
        return customView
    }

    /**
     * Adds a row only when the user's sections include one whose remoteId equals the link's
     * remoteid; a link to a section the user does not have produces nothing. The row starts
     * labelled Unfollow. Tapping it marks the section for unsubscription and relabels it Follow,
     * and tapping again undoes that.
     */
    private fun addFollowRow(
        context: Context,
        sheet: ActionSheet,
        sectionsToUnfollow: MutableSet<Section>,
        boardLink: FeedSectionLink
    ) {
        // See if exists in Profile
        val profile = FlipboardManager.instance.user
        val section = profile.sections.firstOrNull { it.remoteId == boardLink.remoteid }
        if (section != null) {
            // Topic sections get their title formatted by formatTopicTitle; other sections show
            // the link's title unchanged.
            val linkifiedTopicSection: CharSequence =
                if (section.isTopic) TextLinkifier.formatTopicTitle(
                    boardLink.title
                ) else boardLink.title
            sheet.addView(
                createTopicRow(
                    context,
                    sheet,
                    linkifiedTopicSection,
                    R.string.unfollow_button,
                    R.string.social_button_follow,
                    false,
                    { setSectionFollowed(sectionsToUnfollow, section, it) },
                    null
                )
            )
        }
    }

    private fun addTopicRows(
        context: Context,
        sheet: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        activeBoardLinks: List<FeedSectionLink>,
        showMuteWithLess: Boolean
    ) {
        // Drops related topics whose remoteid matches one of the reason links. For example,
        // related topics A, B and C with B also a reason link give rows for A and C only, so a
        // topic already listed from the reason links is not shown twice.
        val dedupedRelatedTopics = feedItem.relatedTopics.filter { topic ->
            // filter out the board links
            activeBoardLinks.find { it.remoteid == topic.remoteid } == null
        }
        dedupedRelatedTopics.forEach { topic ->
            sheet.addView(
                createTopicRow(
                    context,
                    sheet,
                    TextLinkifier.formatTopicTitle(topic.title),
                    R.string.tune_show_less,
                    R.string.undo_button,
                    showMuteWithLess,
                    { setSelectedTopic(selectedTopics, topic, it) },
                    { setMutedTopic(topicsToMute, topic, it) })
            )
        }
    }

    /**
     * Muted topics are sent as board exclusions in submitNotInterested, and only when a board id
     * and version were loaded.
     */
    private fun setMutedTopic(
        topicsToMute: MutableSet<FeedSectionLink>,
        topic: FeedSectionLink,
        isSelected: Boolean
    ) {
        if (isSelected) {
            topicsToMute.add(topic)
        } else {
            topicsToMute.remove(topic)
        }
    }

    /**
     * A selected follow row means the user wants to unfollow, so selecting it adds the section and
     * deselecting it removes the section again.
     */
    private fun setSectionFollowed(sectionsToUnfollow: MutableSet<Section>, section: Section, isSelected: Boolean) {
        if (isSelected) {
            sectionsToUnfollow.add(section)
        } else {
            sectionsToUnfollow.remove(section)
        }
    }

    /**
     * Flips the mute control's selected state and label, then reports the new state. With a null
     * listener only the view changes.
     */
    private fun toggleMuteSelected(
        topicMuteIcon: TextView, context: Context, muteListener: ((isSelected: Boolean) -> Unit)?, view: View
    ) {
        topicMuteIcon.isSelected = !topicMuteIcon.isSelected
        topicMuteIcon.text =
            context.getString(if (topicMuteIcon.isSelected) R.string.unmute else R.string.hide_confirm_button)
        muteListener?.invoke(topicMuteIcon.isSelected)
    }

    /**
     * Adds at most one row: a domain mute row when the item canMute, otherwise an author mute row
     * when there is enough author data. isAsAction chooses between an action row that reports an
     * immediate choice and a toggle row whose state is read when confirm is pressed.
     */
    private fun addMuteRows(
        context: Context,
        sheet: ActionSheet,
        feedItem: FeedItem,
        isAsAction: Boolean,
        muteDomainChanged: (muteDomain: Boolean, muteProfile: Boolean) -> Unit
    ) {

        if (feedItem.canMute) {
            // A null from toDisplayText becomes an empty title, so the row is still created.
            val muteDomain = MapUtils.toDisplayText(
                context.getString(R.string.less_like_this_mute_domain, feedItem.sourceDomain)
            ) ?: ""

            // Action row style
            if (isAsAction) {
                sheet.addAction(
                    muteDomain,
                    icon = ViewUtils.getDrawable(context, R.drawable.ic_mute)
                ) {
                    muteDomainAction(muteDomainChanged, it)
                }
            } else {
                // Topic row style with mute/unmute toggle
                sheet.addView(
                    createTopicRow(
                        context,
                        sheet,
                        muteDomain,
                        R.string.hide_confirm_button,
                        R.string.unmute,
                        false,
                        {
                            onMuteDomainToggled(muteDomainChanged, it)
                        },
                        null
                    )
                )
            }
        } else {
            // Resolve author display name
            val authorDisplayName: String?
            val authorSectionLink: FeedSectionLink?
            val shouldMute: Boolean
            // Uses the item's own author fields only when the display name, the service and a
            // username or user id are all present; otherwise it checks the same fields on
            // authorSectionLink. For example, an item with a null display name but a link carrying
            // a display name, a service and a userID shows the row with the link's display name.
            if (feedItem.authorDisplayName == null || feedItem.service == null
                || feedItem.authorUsername == null && feedItem.userid == null
            ) {
                authorSectionLink = feedItem.authorSectionLink
                if (authorSectionLink == null) {
                    shouldMute = false
                    authorDisplayName = null
                } else {
                    authorDisplayName = authorSectionLink.authorDisplayName
                    shouldMute = authorDisplayName != null && authorSectionLink.service != null
                        && (authorSectionLink.authorUsername != null || authorSectionLink.userID != null)
                }
            } else {
                authorDisplayName = feedItem.authorDisplayName
                shouldMute = true
            }

            if (shouldMute) {
                // The author row reuses the less_like_this_mute_domain format string, filled with
                // the author's display name.
                val muteAuthor = context.getString(R.string.less_like_this_mute_domain, authorDisplayName)
                if (isAsAction) {
                    sheet.addAction(
                        muteAuthor,
                        icon = ViewUtils.getDrawable(context, R.drawable.ic_mute)
                    ) {
                        muteAuthorAction(muteDomainChanged, it)
                    }
                } else {
                    sheet.addView(
                        createTopicRow(
                            context,
                            sheet,
                            muteAuthor,
                            R.string.hide_confirm_button,
                            R.string.unmute,
                            false,
                            {
                                onMuteAuthorToggled(muteDomainChanged, it)
                            },
                            null
                        )
                    )
                }
            }
        }
    }

    /**
     * Toggle topic chip selection
     */
    private fun toggleTopicChip(
        topicView: View,
        topicNameTextView: TextView,
        context: Context,
        topicSelectView: TextView,
        selectedAction: Int,
        defaultAction: Int,
        actionListener: (isSelected: Boolean) -> Unit,
        view: View
    ) {
        // Selection state lives on the row view. The topic name turns brand red while selected and
        // goes back to the theme's primary text colour otherwise, and the listener gets the new
        // state after the views are updated.
        topicView.isSelected = !topicView.isSelected
        val isSetSelected = topicView.isSelected
        topicNameTextView.setTextColor(
            if (isSetSelected) ViewUtils.getColor(context, R.color.brand_red) else ViewUtils.getAttrColor(context, R.attr.textPrimary)
        )
        topicSelectView.text = context.getResources().getString(if (isSetSelected) selectedAction else defaultAction)
        actionListener(isSetSelected)
    }

    /**
     * Rows use dismissOnClick false so several topics can be toggled, and only the confirm button
     * submits and closes the sheet. The selections live in a local set shared by the row clicks
     * and the confirm listener.
     */
    private fun showOffTopicDialog(context: Context, feedItem: FeedItem, section: Section, navForm: String, boards: List<ReportableTopic>) {
        val selectedTopics = mutableSetOf<ReportableTopic>()
        val sheet = ActionSheet.factory.create(context)
        sheet.addHeaderResource(R.string.how_is_this_off_topic)
        for (topic in boards) {
            sheet.addAction(
                context.getString(R.string.this_story_wrong_topic_format, topic.title),
                dismissOnClick = false
            ) {
                toggleTopicSelection(
                    context,
                    selectedTopics,
                    topic,
                    it
                )
            }
        }
        sheet.setConfirmClickListener { view -> submitOffTopicReports(selectedTopics, feedItem, section, navForm, sheet, view) } // off topic
        sheet.show()
    }

    private fun toggleTopicSelection(
        context: Context,
        selectedTopics: MutableSet<ReportableTopic>,
        topic: ReportableTopic,
        actionItemViewHolder: ActionRow
    ) {
        // Selection state is kept on the row's itemView. The check mark uses INVISIBLE rather than
        // GONE, so it keeps its space and the row does not shift when toggled.
        actionItemViewHolder.itemView.isSelected = !actionItemViewHolder.itemView.isSelected
        val isSelected = actionItemViewHolder.itemView.isSelected
        actionItemViewHolder.titleView.setTextColor(
            if (isSelected) ViewUtils.getColor(context, R.color.brand_red) else ViewUtils.getAttrColor(context, R.attr.textPrimary)
        )
        actionItemViewHolder.checkView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        if (isSelected) {
            selectedTopics.add(topic)
        } else {
            selectedTopics.remove(topic)
        }
    }

    /**
     * Receives every feedback notice posted on the user's itemFeedbackEvents while subscribed, and
     * turns the handled types into a message or a dialog. Other types, including the
     * UNMUTED_SOURCE notice it posts itself, fall into the empty else branch.
     */
    private class ItemEventConsumer(val contentView: View, val activity: FlipboardActivity, val userSession: UserData) :
        io.reactivex.rxjava3.functions.Consumer<UserData.ItemFeedbackNotice> {
        override fun accept(o: UserData.ItemFeedbackNotice) {
            onMagazineEvent(o)
        }

        fun onMagazineEvent(event: UserData.ItemFeedbackNotice) {
            when (event.type) {
                UserData.ItemFeedbackType.FLAGGED_ITEM -> {
                    AppRestarter.showFeedbackMessage(contentView, activity, R.string.hidden_item_text_marked_inappropriate, null)
                }
                UserData.ItemFeedbackType.OFF_TOPIC, UserData.ItemFeedbackType.DISINTEREST, UserData.ItemFeedbackType.REPORT_PAYWALL -> {
                    AppRestarter.showFeedbackMessage(contentView, activity, R.string.thank_you_feedback, null)
                }
                // Muting a source shows a dialog whose title and message are formatted with the
                // source domain. Its secondary Undo action calls unmuteSource.
                UserData.ItemFeedbackType.MUTED_ITEM -> {
                    val title = StringFormatter.format(activity.getString(R.string.source_muted_title_format), event.item.sourceDomain)
                    val message = StringFormatter.format(activity.getString(R.string.source_muted_subtitle_format), event.item.sourceDomain)
                    val dialog = AppDialog.Factory.createFromText(activity, title, message)
                    dialog.setPrimaryAction(R.string.hint_flip_directions_dismiss)
                    dialog.setSecondaryAction(R.string.undo_button) { unmuteSource(userSession, event) }
                    dialog.show()
                }
                else -> {
                }
            }
        }

        /**
         * Unmutes only this item's domain and announces it with an UNMUTED_SOURCE notice. This
         * consumer ignores that notice, so undo does not start a loop.
         */
        private fun unmuteSource(userSession: UserData, event: UserData.ItemFeedbackNotice) {
            userSession.unmuteSourceDomains(listOf(event.item.sourceDomain))
            userSession.itemFeedbackEvents.post(UserData.ItemFeedbackNotice(UserData.ItemFeedbackType.UNMUTED_SOURCE, event.item))
        }
    }

    /**
     * Result callback for pin and unpin. On success it flips pinned and sets or clears the
     * section's pinned item to match, and the toast is chosen from the flag after the flip. On
     * failure it only shows an error toast and leaves the item and the section unchanged.
     */
    class PinItemListener(val feedItem: FeedItem, val section: Section, val activity: FlipboardActivity) : UserData.ResultCallback {
        override fun onFailure() {
            ViewUtils.showToast(activity, R.string.something_wrong_error_message)
        }

        override fun onSuccess() {
            // Update pin flag
            feedItem.pinned = !feedItem.pinned
            // Update view
            if (feedItem.pinned) {
                section.setPinnedItemId(feedItem.id)
            } else {
                section.clearPinnedItem()
            }

            ViewUtils.showToast(activity, if (feedItem.pinned) R.string.item_pin_message_success else R.string.item_unpin_message_success)
        }
    }

    /**
     * Consumes the user's boards on the main thread and writes the matched board's id and version
     * into the holders that the confirm handler and addRowsAfterBoardsLoaded read later.
     */
    private class TopicBoardsCallback(
        val sheet: ActionSheet,
        val sectionVersion: IntRef,
        val boardID: ObjectRef<String>,
        val boardLinks: List<FeedSectionLink>,
        val boardLink: FeedSectionLink,
        val context: Context,
        val sectionsToUnfollow: MutableSet<Section>,
        val topicsToRemove: MutableSet<FeedSectionLink>
    ) : io.reactivex.rxjava3.functions.Consumer<BoardsResponse> {
        override fun accept(o1: BoardsResponse) {
            handleBoardsResponse(o1)
        }

        fun handleBoardsResponse(response: BoardsResponse) {
            // Boards whose boardId is null or empty, or whose remoteid is empty, are dropped
            // before matching.
            sheet.setLoading(false)
            // keep only boards with sections
            val boardSections = response.results
                .filter { !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty() }


            // If the reason's board is not among them, the holders stay at null and -1 and no
            // board rows are added. addRowsAfterBoardsLoaded then shows the topic rows without
            // mute toggles.
            val activeSection = boardSections.firstOrNull { it.remoteid == boardLink.remoteid }
            if (activeSection != null) {
                sectionVersion.element = activeSection.version
                boardID.element = activeSection.boardId

                // Check topic availability in sections

                for (topic in boardLinks) {
                    // A topic already on the board gets a Remove row that toggles it into
                    // topicsToRemove. Any other topic falls back to a follow row, which appears
                    // only if the user follows that section.
                    val sectionExists = activeSection.subsections.any { it.remoteid == topic.remoteid }
                    if (sectionExists) {
                        // Topic is on the board: offer removal
                        sheet.addView(
                            createTopicRow(
                                context,
                                sheet,
                                TextLinkifier.formatTopicTitle(topic.title),
                                R.string.remove_button,
                                R.string.undo_button,
                                false,
                                { setTopicSelected(topicsToRemove, topic, it) },
                                null
                            )
                        )
                    } else {
                        addFollowRow(context, sheet, sectionsToUnfollow, topic)
                    }
                }
            }
        }

        /**
         * Works as a set: selecting adds the topic to topicsToRemove, deselecting takes it out,
         * and repeated calls change nothing.
         */
        private fun setTopicSelected(selectedTopics: MutableSet<FeedSectionLink>, topic: FeedSectionLink, isSelected: Boolean) {
            if (isSelected) {
                selectedTopics.add(topic)
            } else {
                selectedTopics.remove(topic)
            }
        }
    }

    /**
     * Binds the user's feedback event stream to the activity through LifecycleBinder and sends the
     * notices to an ItemEventConsumer that shows messages in contentView. The Disposable is
     * returned to the caller.
     */
    fun subscribeToMuteEvents(activity: FlipboardActivity, contentView: View): io.reactivex.rxjava3.disposables.Disposable {
        val user = FlipboardManager.instance.user
        return LifecycleBinder.bind(
            user.itemFeedbackEvents.events(),
            activity)
            .subscribe(ItemEventConsumer(contentView, activity, user))
    }

    /**
     * Same as subscribeToMuteEvents, under a shorter name.
     */
    fun attach(activity: FlipboardActivity, contentView: View) = subscribeToMuteEvents(activity, contentView)

    /**
     * Unlike logShowLess, target_id is set every time, even when reportType is null. success is
     * stored as 1 or 0.
     */
    private fun logReportEvent(feedItem: FeedItem, section: Section, success: Boolean, reportType: String?, navForm: String?) {
        val usageEvent = UsageEventFactory.create(
            UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, feedItem, null
        )
        usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navForm)
        usageEvent.set(UsageEvent.CommonEventData.target_id, reportType)
        usageEvent.submit()
    }

    /**
     * tap_show_less is submitted before any branching, so it is logged for custom feeds too.
     */
    fun showLessMenu(context: Context, feedItem: FeedItem, section: Section, headerText: CharSequence?, navFrom: String) {
        val usageEvent = UsageEventFactory.create(
            UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null
        )
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()

        // Custom feeds with the feature enabled use their own tuning presenter and no action
        // sheet, so the cancel logging below does not apply to them.
        if (section.isCustomFeed && FeatureSettingsFragment.isCustomFeedsEnabled()) {
            CustomFeedTuningPresenter.show(context, feedItem, section, navFrom)
            return // Skip default dialog
        }
        val sheet = ActionSheet.factory.create(context)

        if (headerText != null) {
            sheet.addInfoHeader(headerText)
        }
        // Topic-tunable sections in a matching locale get topic rows and their own confirm
        // listener from addShowLessRows. All others get only a mute row, confirmed through
        // showLessConfirmed.
        if (FlipboardManager.instance.matchesTopicLocale() && section.isTopicTunable) {
            addShowLessRows(sheet, context, feedItem, section, navFrom)
        } else {
            // Add rows synchronously
            val muteDomainNew = BooleanRef()
            val muteProfileNew = BooleanRef()
            addMuteRows(context, sheet, feedItem, false) { muteDomain, muteAuthor ->
                setMuteFlags(
                    muteDomainNew, muteProfileNew, muteDomain, muteAuthor
                )
            }
            sheet.setConfirmClickListener { view: View ->
                showLessConfirmed(
                    muteDomainNew,
                    feedItem,
                    section,
                    navFrom,
                    muteProfileNew,
                    sheet,
                    view
                )
            }
        }


        // Set on both paths, so cancelling either kind of sheet logs an unsuccessful show_less.
        sheet.setOnCancelListener { dialog: DialogInterface? ->
            onShowLessDismissed(
                feedItem,
                section,
                navFrom,
                dialog
            )
        }
        sheet.show()
    }

    /**
     * Overflow menu for Item
     */
    @JvmStatic
    fun showOverflowMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        showLike: Boolean,
        showFlip: Boolean,
        showShare: Boolean,
        isScrolling: Boolean,
        isNavFromItemPromoted: Boolean
    ) {
        // Builds the sheet from top to bottom, and rows appear in the order they are added:
        // third-party actions, like, show less with its inline mute row, pin, flip, share, view on
        // web, copy link, save image, report, then remove and promote to cover.
        val mgr = FlipboardManager.instance
        // tap_item_overflow is logged with no nav_from, before any row is built.
        val usageEvent = UsageEventFactory.create(
            UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null
        )
        usageEvent.submit()

        // Create sheet
        val sheet = ActionSheet.factory.create(activity)

        // Add description related to user's reason
        val itemReasonText = getReasonText(activity, item, section, "layout_overflow")
        if (itemReasonText != null) {
            sheet.addInfoHeader(itemReasonText)
        }

        // 3rd-Party
        if (item.isFromThirdPartyService && mgr.user.hasAccountForService(item.service)) {
            // Third-party rows need an item from a third-party service, a user account for that
            // service, a config service and a non-null display name. If any of these is missing,
            // none of the rows is added.
            val configService = mgr.getConfigService(item.service)
            if (configService != null) {
                val serviceName = configService.displayName()
                if (serviceName != null) {
                    // Use the flip attribution item when present
                    val attributionItem = item.flipAttributionItem ?: item
                    // When a flipAttributionItem exists, it supplies the icon, the bookmark state
                    // and the author for these rows, while boost and follow still receive the
                    // original item.
                    val serviceIcon = mgr.getServiceIcon(attributionItem.service, attributionItem.activityPubServiceDomain)

                    // ActivityPub - Mastodon - Boost
                    if (item.isFromActivityPub) {
                        // Boost and bookmark both depend on isFromActivityPub; follow also accepts
                        // isFromBluesky.
                        sheet.addAction(
                            activity.getString(R.string.social_action_boost_on_service_format, serviceName),
                            icon = ViewUtils.getDrawable(activity, R.drawable.ic_boost_thin),
                            iconUrl = serviceIcon
                        ) { boostItem(activity, section, "layout_overflow", item, it) }

                    }
                    // ActivityPub - Mastodon - Bookmark
                    if (item.isFromActivityPub) {
                        // Bookmark state is read once here. The label and the icon both reflect
                        // it, and a tap sends the opposite request.
                        val isBookmarked = attributionItem.isBookmarked
                        sheet.addAction(
                            activity.getString(
                                if (isBookmarked) R.string.social_action_bookmarked_on_service_format
                                else R.string.social_action_bookmark_on_service_format,
                                serviceName
                            ),
                            icon = ViewUtils.getDrawable(activity, if (isBookmarked) {
                                R.drawable.ic_bookmark_filled
                            } else {
                                R.drawable.ic_bookmark
                            }),
                            iconUrl = serviceIcon
                        ) { toggleBookmark(isBookmarked, attributionItem, it) }
                    }
                    // ActivityPub and Bluesky - Follow
                    if (item.isFromBluesky || item.isFromActivityPub) {
                        // The follow row needs an authorSectionLink on
                        // attributionItem.findOriginal(), and that link's display name fills the
                        // label.
                        val authorSectionLink = attributionItem.findOriginal().authorSectionLink
                        if (authorSectionLink != null) {
                            sheet.addAction(
                                activity.getString(
                                    R.string.social_action_follow_user_on_service_format,
                                    authorSectionLink.authorDisplayName,
                                    serviceName
                                ),
                                icon = ViewUtils.getDrawable(activity, R.drawable.find_friends),
                                iconUrl = serviceIcon
                            ) { followAuthor(authorSectionLink, item, it) }
                        }
                    }
                }
            }
        }


        // Like
        val userSession = mgr.user
        if (showLike && item.isLikeableByUser(userSession)) {
            val likeActionString: Int
            val likeActionDrawable: Int
            val stateTint: Int
            // A liked item gets the filled heart with a transparent tint; an unliked item gets the
            // outline heart with tint 0.
            if (item.isLiked) {
                likeActionString = R.string.item_was_liked_state
                likeActionDrawable = R.drawable.ic_blnc_heart_filled
                stateTint = android.R.color.transparent
            } else {
                likeActionString = R.string.like_button
                likeActionDrawable = R.drawable.ic_blnc_heart
                stateTint = 0
            }
            sheet.addActionWithResources(
                likeActionString, iconRes = likeActionDrawable, iconTint = stateTint
            ) {
                likeItem(activity, section, "layout_overflow", item, anchor, it)

            }
        }

        // Show Less like this (disinterest)
        if (item.flintAd == null && (mgr.matchesTopicLocale() && section.isTopicTunable ||
                item.canMute)
        ) {
            // Ads never get show-less. Other items need either topic tuning, meaning a matching
            // locale and a tunable section, or canMute.
            val muteHeaderText = itemReasonText
            sheet.addActionWithResources(
                R.string.show_less_like_this, iconRes = R.drawable.ic_show_less_like_this
            ) {
                showLessLikeThis(activity, item, section, muteHeaderText, "layout_overflow", it)
            }


            // The inline mute row is an action row, so a tap calls applyMuteChoices at once, with
            // nav origin layout_overflow_root, instead of waiting for a confirm.
            addMuteRows(
                activity,
                sheet,
                item,
                true,
                { muteDomain: Boolean, muteAuthor: Boolean ->
                    applyMuteChoices(item, section, muteDomain, muteAuthor)
                }
            )
        }

        // Pin item
        val config = ConfigLoader.getConfig()

        // Pin needs the config flag, a magazine section the user can edit, and an item that is not
        // promoted.
        if (config.enableVenetiaMagazineAdvancement && section.isMagazine && section.isEditableBy(mgr.user)) {
            if (!item.isPromoted) {
                val pinActionString: Int
                val pinActionDrawable: Int
                if (item.pinned) {
                    pinActionString = R.string.item_action_unpin
                    pinActionDrawable = R.drawable.ic_blnc_pinned_filled
                } else {
                    pinActionString = R.string.item_action_pin
                    pinActionDrawable = R.drawable.ic_blnc_pin
                }
                sheet.addActionWithResources(
                    pinActionString, iconRes = pinActionDrawable
                ) {
                    togglePinItem(item, section, activity, it)

                }
            }
        }

        // Flip
        if (showFlip && item.canShareUrl()) {
            // Flip and share each require canShareUrl as well as the caller's own flag.
            sheet.addActionWithResources(
                R.string.action_sheet_flip_item_into_magazine, iconRes = R.drawable.ic_blnc_flip
            ) {
                flipItemIntoMagazine(activity, section, "layout_overflow",
                    item,
                    sheet,
                    it
                )
            }
        }


        // Share
        if (showShare && item.canShareUrl()) {
            sheet.addActionWithResources(
                R.string.share_button, iconRes = R.drawable.ic_blnc_share
            ) {
                shareItem(activity, section, "layout_overflow", isNavFromItemPromoted, item, it)
            }
        }

        // View On web
        sheet.addActionWithResources(
            R.string.view_on_web_popover, iconRes = R.drawable.ic_open_in_new
        ) {
            // View on web is always offered, with no condition.
            viewOnWeb(activity, item, section, "layout_overflow", it)
        }

        // Copy link
        val sourceUrl = item.sourceURL
        // Copy link appears only when the item has a sourceURL and toCopyableUrl returns a
        // non-null link for it.
        if (sourceUrl != null) {
            val link = sourceUrl.toCopyableUrl()
            if (link != null) {
                sheet.addActionWithResources(
                    R.string.copy_link_button, iconRes = R.drawable.ic_link
                ) {
                    copyLink(activity, link, it)
                }
            }
        }


        // Save image
        if (item.isImageSaveable()) {
            // Saving is offered only for items that isImageSaveable accepts.
            sheet.addActionWithResources(
                R.string.save_image_to_device, iconRes = R.drawable.icon_download
            ) { saveImage(activity, item, section, it) }
        }

        // Report Item
        sheet.addActionWithResources(
            R.string.flag_inappropriate, iconRes = R.drawable.ic_report
        ) { reportItem(activity, item, section, "layout_overflow", it) }

        // isSubscribedMagazine holds whether the user can edit the section. Editors and the item's
        // author see Remove only when a removable item id exists. Promote to cover additionally
        // needs edit rights and an item that is not a status.
        val isSubscribedMagazine = section.isEditableBy(mgr.user)
        val isAuthor = item.isAuthor(mgr.user)
        val removeItemId = AppRestarter.getRemovableItemId(section, item)

        if (isSubscribedMagazine || isAuthor) {
            // Remove From
            if (removeItemId != null) {
                // Group sections show the remove-from-group label; all other sections show the
                // plain remove label.
                sheet.addActionWithResources(
                    if (section.isGroup) R.string.action_sheet_remove_from_group else R.string.action_sheet_remove,
                    iconRes = R.drawable.ic_remove_circle_outline
                ) { removeFromMagazine(activity, item, section, it) }
                // Promote to cover
                if (isSubscribedMagazine && !item.isStatus) {
                    sheet.addActionWithResources(
                        R.string.action_sheet_promote_to_cover, iconRes = R.drawable.ic_add_photo_alternate
                    ) { promoteToCover(item, section, "layout_overflow", it) }
                }
            }
        }
        sheet.show()
    }

    /**
     * Applies an immediate mute from the overflow row. Each flag is handled on its own, although
     * addMuteRows only ever sends one of them as true.
     */
    private fun applyMuteChoices(
        feedItem: FeedItem,
        section: Section,
        muteDomain: Boolean,
        muteAuthor: Boolean
    ) {
        if (muteDomain) {
            logShowLess(
                feedItem,
                section,
                true,
                "mute_domain",
                null,
                "layout_overflow_root"
            )
            FlipboardManager.instance.user.muteSourceDomain(feedItem.sourceDomain)
        }
        if (muteAuthor) {
            muteAuthor(feedItem,
                section,
                "layout_overflow_root"
            )
        }
    }

    /**
     * Logs tap_report with the nav origin before building the sheet.
     */
    fun showReportMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val usageEvent = UsageEventFactory.create(
            UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null
        )
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
        val sheet = ActionSheet.factory.create(activity)

        val isTagMagazine = section.isTagMagazine
        val isAd = feedItem.flintAd != null

        // Headline
        if (!isTagMagazine && !isAd) {
            // Tag magazines and ads get no headline.
            sheet.addHeaderResource(R.string.report_inappropriate_title)
        }

        // Off Topic
        val boards = feedItem.relatedTopics.map { ReportableTopic(it.remoteid, it.title) }
        // Off-topic choices come from the item's related topics, mapped to id and title pairs. The
        // row is absent when there are none.
        if (!boards.isEmpty()) {
            sheet.addActionWithResources(
                R.string.less_like_this_off_topic) { reportOffTopic(activity, feedItem, section, navFrom, boards, it) }
        }

        //  Paywall
        if (!feedItem.paywall) {
            // The paywall report is offered only for items not already marked as paywalled.
            sheet.addActionWithResources(
                R.string.less_like_this_paywall) {
                reportPaywall(feedItem, section, navFrom, it) }
        }

        // Intrusive ad
        sheet.addActionWithResources(
            R.string.report_content_type_intrusive_ads
        ) { reportIntrusiveAd(activity, feedItem, section, navFrom, it) }

        // Infringement
        sheet.addActionWithResources(
            R.string.report_content_type_infringement
        ) { reportInfringement(activity, feedItem, section, navFrom, it) }

        // Offensive
        sheet.addActionWithResources(
            R.string.report_content_type_offensive
        ) { reportOffensive(activity, feedItem, section, navFrom, it) }

        // Explicit
        sheet.addActionWithResources(
            R.string.report_content_type_explicit
        ) { reportNsfw(activity, feedItem, section, navFrom, it) }

        // Objectionable
        sheet.addActionWithResources(
            R.string.report_content_type_objectionable
        ) { reportObjectionable(activity, feedItem, section, navFrom, it) }

        // Cancellation
        sheet.setOnCancelListener { dialog -> onReportCancelled(feedItem, section, navFrom, dialog) }
        sheet.show()
    }

    private fun showCopyrightMenu(context: Context, feedItem: FeedItem, section: Section, navForm: String) {
        val sheet = ActionSheet.factory.create(context)
        sheet.addActionWithResources(
            R.string.report_content_type_infringement_copyright
        ) { reportCopyright(feedItem, section, navForm, context, it) }
        sheet.addActionWithResources(
            R.string.report_content_type_infringement_ip
        ) { reportTrademark(feedItem, section, navForm, context, it) }
        sheet.setOnCancelListener { dialog -> onCopyrightCancelled(feedItem, section, navForm, dialog) }
        sheet.show()
    }

    private fun reportCopyright(feedItem: FeedItem, section: Section, navForm: String, context: Context, actionRow: ActionRow) {
        logReportEvent(feedItem, section, true, "infringe_copyright", navForm)
        ActivityNavigator.openWebPage(
            context,
            context.getString(R.string.legal_web_page_copyright),
            ConfigSettingHolder.getSettings().copyrightUrl,
            navForm
        )
    }

    /**
     * Same as reportCopyright, but with target infringe_ip and the trademark URL.
     */
    private fun reportTrademark(feedItem: FeedItem, section: Section, navForm: String, context: Context, actionRow: ActionRow) {
        logReportEvent(feedItem, section, true, "infringe_ip", navForm)
        ActivityNavigator.openWebPage(
            context,
            context.getString(R.string.legal_web_page_trademark),
            ConfigSettingHolder.getSettings().trademarkUrl,
            navForm
        )
    }

    /**
     * Returns null for tag magazines, for ads, and when neither the item nor the section meta has
     * reason text. The item's own reason takes precedence over the section's.
     */
    fun getReasonText(context: Context, item: FeedItem, section: Section, navFrom: String): CharSequence? {
        val isTagMagazine = section.isTagMagazine
        val isAd = item.flintAd != null

        // Add description related to user's reason, with links to the mentioned sections.
        if (!isTagMagazine && !isAd) {
            val reason = item.reason ?: section.meta.reason
            val reasonText = reason?.text
            if (reasonText != null) {
                // Links that toValidSectionLink cannot convert are dropped, so only valid ones
                // become tappable. A tap launches that section through displayTopicSection.
                val linkableSectionLinks = reason.sectionLinks?.mapNotNull { it.toValidSectionLink() }
                return TextLinkifier.linkify(
                    reasonText,
                    linkableSectionLinks,
                    ViewUtils.getAttrColor(context, R.attr.textPrimary),
                    null,
                    typeface = null
                ) { displayTopicSection(context, navFrom, it) }
            }
        }
        return null
    }

    /**
     * Shows the shared report confirmation. actionType and isMute go to the confirmation itself,
     * while the mute and unmute listeners only log report events with eventType as target_id and
     * success 1 or 0.
     */
    private fun addItemActionRow(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navForm: String?,
        actionType: String,
        eventType: String,
        isMute: Boolean = true
    ) {
        val muteListener = View.OnClickListener { view -> onMuteItemClicked(feedItem, section, eventType, navForm, view) }
        val unmuteListener = View.OnClickListener { view -> onUnmuteItemClicked(feedItem, section, eventType, navForm, view) }
        WebActions.ReportConfirmation.show(activity, section, feedItem, actionType, isMute, muteListener, unmuteListener)
    }

    /**
     * Internal-build consumer for the current section's board info. It fills the holders and then
     * adds all topic, follow and mute rows in one pass.
     */
    private class BoardSectionsCallback(
        val sheet: ActionSheet,
        val boardIDHolder: ObjectRef<String>,
        val section: Section,
        val sectionVersionHolder: IntRef,
        val boardLinks: List<FeedSectionLink>,
        val context: Context,
        val feedItem: FeedItem,
        val selectedTopics: MutableSet<FeedSectionLink>,
        val topicsToMute: MutableSet<FeedSectionLink>,
        val sectionsToUnfollow: MutableSet<Section>,
        val muteDomainNew: BooleanRef,
        val muteProfileNew: BooleanRef
    ) : io.reactivex.rxjava3.functions.Consumer<BoardsResponse> {
        override fun accept(o1: BoardsResponse) {
            onBoardsLoaded(o1)
        }

        fun onBoardsLoaded(response: BoardsResponse) {
            sheet.setLoading(false)
            // Only the first result is used: its version becomes the board version, or 0 when the
            // response is empty, and the board id always comes from section.boardId. So the
            // mute-toggle flag is true whenever section.boardId is non-null, unless the returned
            // version is -1.
            val boardSection = response.results.firstOrNull()
            boardIDHolder.element = section.boardId
            sectionVersionHolder.element = boardSection?.version ?: 0

            addTopicRowsToSheet(
                boardLinks,
                context,
                sheet,
                feedItem,
                selectedTopics,
                topicsToMute,
                sectionsToUnfollow,
                muteDomainNew,
                muteProfileNew,
                sectionVersionHolder.element != -1 && boardIDHolder.element != null
            )
        }
    }

    /**
     * Plain id and title pair with no equals override, so the off-topic selection set compares
     * instances. Each report sheet builds its own list, so a row always adds and removes the same
     * instance.
     */
    class ReportableTopic(val remoteId: String, val title: String)

}
