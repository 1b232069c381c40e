/*
 * Decides how a remote "user comm" (a dialog, snackbar, toast, tooltip, full-screen EDU or
 * slide-up sheet) is shown and records enter and exit usage events for it. Items are loaded by id
 * through `loadItem`, which serves the in-memory cache and refreshes it from the config provider,
 * and are delivered on the main thread to `displayUserComm`, which switches on the item's type and
 * display style. Tips are sequenced through `shownIds`: `markAsShown` adds an id, several
 * `show*Tip` methods only display when their id is present, and `displayUserComm` removes the id
 * again before showing. Full-screen EDU results come back later through `onActionTaken`, which
 * runs callbacks stored per comm id.
 */
package ads2

import ads.reporting.MagazineHelper
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import java.util.Collections

import androidx.appcompat.R

import com.google.android.material.snackbar.Snackbar

import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.AppDialog
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.PopoverWindow
import flipboard.io.addSectionToHome
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import text.addElement
import text.observeOnMain
import text.subscribeOnIo
import home.handleHomeSectionChange
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import observers.EmptyConsumer
import reactive.EventBus
import app.prefs.ViewUtils
import io.reactivex.rxjava3.core.Observable
import dialogs.setDialogTitle

/**
 * Process-wide singleton, so the cache, the pending id set, the stored callbacks and
 * `currentSection` are shared by every caller.
 */
object UserCommsManager {

    /**
     * Receives each id that `markAsShown` adds for the first time, so observers learn when a
     * follow-up comm becomes eligible.
     */
    private val itemSubject = EventBus<String>()
    /**
     * Written from the IO thread by `fetchItem` and `fetchAll` and read on the main thread, hence
     * the synchronized wrapper.
     */
    private val itemCache: MutableMap<String, UserCommsItem> =
        Collections.synchronizedMap(mutableMapOf<String, UserCommsItem>())
    /**
     * Ids of comms that are currently eligible. An id is added by `markAsShown` (directly or
     * through a SEQUENCE action) and removed when `displayUserComm` shows that comm.
     */
    private val shownIds = mutableSetOf<String>()

    /**
     * Filled only for full-screen EDU comms, keyed by comm id, and looked up later by
     * `onActionTaken` when the EDU activity reports back.
     */
    private val actionCallbacks = mutableMapOf<String, (FlipboardActivity, String?) -> Unit>()
    /**
     * Set when the "topic added, check it out" comm is fetched and read by the two follow-up tips,
     * which format its title into their text and compare its local id.
     */
    private var currentSection: Section? = null

    /**
     * Lets other code subscribe to newly eligible ids without being able to replace the bus.
     */
    val itemSubjectPublic: EventBus<String>
        get() = itemSubject

    /**
     * Null ids and ids already present are ignored, so each id is posted to the bus only once
     * until `removeShownId` clears it.
     */
    @Synchronized
    fun markAsShown(userCommId: String?) {
        if (userCommId != null && !shownIds.contains(userCommId)) {
            shownIds.addElement(userCommId)
            itemSubject.post(userCommId)
        }
    }

    /**
     * Fetches the comm for the ID and shows it.
     * @param anchorView view to anchor tooltips and snackbars to.
     */
    fun showUserComm(context: Context, userCommId: String, anchorView: View? = null,
        onActionCallback: ((String?, Int?) -> Unit)? = null,
        onActivityResultCallback: ((FlipboardActivity, String?) -> Unit)? = null,
        onErrorCallback: ((Throwable) -> Unit)? = null, onViewShownCallback: (() -> Unit)? = null) {

        // The item may come from the cache or the network; display happens only when an item
        // arrives, and load errors go to `onErrorCallback`.
        fetchItemWithCallbacks(userCommId, onErrorCallback = onErrorCallback) { userCommItem ->
            displayUserComm(userCommItem, context, anchorView, onActionCallback = onActionCallback,
                onViewShownCallback = onViewShownCallback, onActivityResultCallback = onActivityResultCallback)
        }
    }

    /**
     * The comm's own type decides how it is shown, so this is only a shortcut that passes the
     * anchor and the shown callback.
     */
    fun showTooltip(context: Context, userCommId: String, anchorView: View?, onShown: (() -> Unit)? = null) = showUserComm(context, userCommId, anchorView, onViewShownCallback = onShown)

    /**
     * Returns the cached item right away while refreshing it in the background, or fetches it
     * if it isn't cached yet.
     */
    private fun loadItem(userCommsId: String): Observable<UserCommsItem> {
        // On a cache hit the caller receives the cached copy at once, even if a newer one is being
        // fetched.
        return itemCache[userCommsId]?.let {
            val justResult = Observable.just(it)
            // The background fetch's result is dropped here; it only updates `itemCache` through
            // `fetchItem`'s `doOnNext`, so the next load sees the fresh copy.
            fetchItem(userCommsId).subscribe(EmptyConsumer())
            justResult
        } ?: fetchItem(userCommsId)
    }

    private fun fetchItem(userCommsId: String): Observable<UserCommsItem> {
        // Runs on the IO scheduler and stores every emitted item in the cache before passing it
        // downstream.
        return FlipboardManager.instance.configProvider.getUserComm(userCommsId).subscribeOnIo()
            .doOnNext { itemCache[userCommsId] = it }
    }

    /**
     * Substitutes a single argument into the format. For example, "Add %s to Home" with "Tech"
     * gives "Add Tech to Home". A null or empty format gives null, which the display paths treat
     * as a missing title.
     */
    private fun formatString(format: String?, varargs: String?): String? {
        if (!format.isNullOrEmpty()) {
            return String.format(format, varargs)
        }

        return null
    }

    private fun handleAction(context: Context, action: UserCommsAction?, deepLink: String? = null,
            which: Int? = null, actionCallback: ((String?, Int?) -> Unit)? = null) {
        // A null action or action type skips the type-specific work, but the callback below still
        // runs.
        action?.type?.let { actionType ->
            when (actionType) {
                UserCommsActionType.SEQUENCE -> {
                    // A SEQUENCE action's value names the next comm to make eligible.
                    action.value?.let { markAsShown(it) }
                }
                UserCommsActionType.URL -> {
                    // URL actions open the passed `deepLink`, not the action's own value, so
                    // callers can override the target; with no deep link nothing is opened.
                    deepLink?.let {
                        val intent = Intent(Intent.ACTION_VIEW)
                        var uri = Uri.parse(deepLink)
                        // The `navFrom=snackbar` parameter is appended whatever the comm's display
                        // type, keeping any query already in the link.
                        uri = uri.buildUpon().appendQueryParameter("navFrom", "snackbar").build()
                        intent.data = uri
                        context.startActivity(intent)
                    }
                }
                else -> {}
            }
        }

        // Runs for every action type and also when the action is null, passing the action value
        // and the `which` value the caller supplied.
        actionCallback?.invoke(action?.value, which)
    }

    @Synchronized private fun removeShownId(userCommId: String) {
        shownIds.remove(userCommId)
    }

    /**
     * Main logic switchboard for deciding how to show comm and what callbacks to attach
     */
    private fun displayUserComm(userCommsItem: UserCommsItem, context: Context, anchorView: View? = null,
            deepLink: String? = userCommsItem.acceptButtonAction?.value,
            title: String? = userCommsItem.title,
            description: CharSequence? = userCommsItem.description,
            onActionCallback: ((String?, Int?) -> Unit)? = null,
            onViewShownCallback: (() -> Unit)? = null,
            onActivityResultCallback: ((FlipboardActivity, String?) -> Unit)? = null,
            modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)? = null) {

        // The id is removed before showing, so the id-gated tips cannot show this comm again until
        // something calls `markAsShown` for it once more.
        removeShownId(userCommsItem.id)

        // Set inside the accept handlers and read by the dismiss listeners, so the exit event
        // records whether the accept path ran before dismissal.
        var userCommAccepted = false

        when (userCommsItem.type) {
            UserCommsType.DIALOG -> {
                // Without a title no dialog is built and no events are sent; the problem is only
                // logged.
                title?.let {
                    val dialog = MaterialAlertDialogBuilder(context).setDialogTitle(it)
                    .setMessage(description)
                        .setPositiveButton(userCommsItem.acceptButtonTitle) { _, which ->
                            handleAction(context, userCommsItem.acceptButtonAction, deepLink, which, onActionCallback)
                            userCommAccepted = true
                        }
                        .setNegativeButton(userCommsItem.closeButtonTitle, null)
                        .setOnDismissListener {
                            submitExitEvent(userCommsItem, userCommAccepted,
                                modifyExitUsageEvent = modifyExitUsageEvent)
                        }
                        .show()

                    // The shown callback and the enter event run only after `show()` returns, so
                    // the dialog already exists when `findViewById` is called.
                    onViewShownCallback?.invoke()
                    submitEnterEvent(userCommsItem)
                    // Looks up the message TextView by the AppCompat id and enables link movement,
                    // so links in a styled description respond to taps.
                    val dialogView = dialog.findViewById<View>(R.id.message)
                    if (dialogView is TextView) {
                        dialogView.movementMethod = LinkMovementMethod.getInstance()
                    }
                } ?: run {
                    logNonFatal(IllegalStateException("Tried to show " +
                        "a dialog without a title: ${userCommsItem.id}"))
                }
            }
            UserCommsType.DIRECT_RESPONSE -> {
                when (userCommsItem.displayStyleType) {
                    UserCommsDisplayType.SNACKBAR -> {
                        // Both a non-empty title and an anchor are needed, because `Snackbar.make`
                        // requires a view and a message.
                        if (!title.isNullOrEmpty() && anchorView != null) {
                            Snackbar.make(anchorView, title, userCommsItem.duration)
                                .setAction(userCommsItem.acceptButtonTitle) {
                                    // The fixed value -3 is passed as `which` in the place where
                                    // the dialog path passes the clicked button, so callbacks can
                                    // tell the snackbar action apart.
                                    handleAction(context, userCommsItem.acceptButtonAction, deepLink, -3,
                                        onActionCallback)
                                    userCommAccepted = true
                                }
                                .addCallback(object : Snackbar.Callback() {
                                    // Any dismissal sends the exit event, whether it comes from a
                                    // timeout, a swipe or the action, and `userCommAccepted` tells
                                    // these apart.
                                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                        super.onDismissed(transientBottomBar, event)
                                        submitExitEvent(userCommsItem, userCommAccepted,
                                            modifyExitUsageEvent = modifyExitUsageEvent)
                                    }
                                })
                                .show()
                            onViewShownCallback?.invoke()
                            submitEnterEvent(userCommsItem)
                        } else {
                            logNonFatal(IllegalStateException("Tried to show " +
                                "a snackbar without an anchor view or a title: ${userCommsItem.id}"))
                        }
                    }
                    // A toast gets an enter event but no exit event, and the enter event is sent
                    // even when a null title shows no toast.
                    UserCommsDisplayType.TOAST -> {
                        title?.let { ViewUtils.showToast(context, it) }
                        submitEnterEvent(userCommsItem)
                    }
                    else -> {
                        logNonFatal(IllegalStateException("Given display style " +
                            "${userCommsItem.displayStyleType} not supported for " +
                            userCommsItem.id))
                    }
                }
            }
            UserCommsType.TOOLTIP -> {
                // Example: with an accept action set, the button shows `acceptButtonTitle`
                // (possibly null); with no accept action it shows the close title or an empty
                // string.
                if (anchorView != null && title != null) {
                    val callToAction =
                        if (userCommsItem.acceptButtonAction != null) {
                            userCommsItem.acceptButtonTitle
                        } else {
                            userCommsItem.closeButtonTitle ?: ""
                        }
                    // On dismissal the exit event always reports no action taken, and
                    // `handleAction` runs without a deep link, so URL actions open nothing while
                    // SEQUENCE actions still mark their next comm and the callback gets a null
                    // `which`.
                    val popoverWindow = PopoverWindow(context, anchorView,
                        userCommsItem.orientation, darkeningPaintColor = ViewUtils.getColor(context,
                        android.R.color.transparent), hintText = title,
                        closeText = callToAction, useHintStyle = userCommsItem.displayStyleType ==
                        UserCommsDisplayType.HINT, onDismissListener = {
                            submitExitEvent(userCommsItem, false, modifyExitUsageEvent = modifyExitUsageEvent)
                            handleAction(context, userCommsItem.acceptButtonAction,
                                actionCallback = onActionCallback)
                        })
                    popoverWindow.setOutsideTouchable(true)
                    popoverWindow.closeOnTap = true
                    // Showing is posted to the main thread; the shown callback and the enter event
                    // run inside that posted block, after `show()`.
                    FlipboardManager.instance.postFunctionToMain {
                        popoverWindow.show()
                        onViewShownCallback?.invoke()
                        submitEnterEvent(userCommsItem)
                    }
                } else {
                    logNonFatal(IllegalStateException("Tried to show " +
                        "a tooltip without an anchor view or a title: ${userCommsItem.id}"))
                }
            }
            UserCommsType.EDU -> {
                when (userCommsItem.displayStyleType) {
                    UserCommsDisplayType.FULL_SCREEN -> {
                        // Stored so that `onActionTaken` can run it when the full-screen activity
                        // reports that the action was taken.
                        onActivityResultCallback?.let {
                            actionCallbacks[userCommsItem.id] = onActivityResultCallback
                        }
                        // The final flag is true only for the "launch_group_magazines" comm; page
                        // drawables come from `UserCommsConfig` by id.
                        EduFullScreenActivity.start(context, userCommsItem.id,
                            userCommsItem.pages, UserCommsConfig.getPageDrawables(userCommsItem.id),
                            userCommsItem.acceptButtonTitle ?: "",
                            setOf("launch_group_magazines").contains(userCommsItem.id))
                        onViewShownCallback?.invoke()
                        submitEnterEvent(userCommsItem)
                    }
                    UserCommsDisplayType.SLIDE_UP_SHEET -> {
                        val dialog = AppDialog.Factory.createFromText(context, title, description)
                            .setOnDismissListener {
                                submitExitEvent(userCommsItem, userCommAccepted,
                                    modifyExitUsageEvent = modifyExitUsageEvent)
                            }

                        // Buttons are added only for non-empty titles; the primary button also
                        // needs an accept action, so a sheet may show no buttons at all.
                        if (!userCommsItem.closeButtonTitle.isNullOrEmpty()) {
                            dialog.setSecondaryActionText(userCommsItem.closeButtonTitle)
                        }

                        if (!userCommsItem.acceptButtonTitle.isNullOrEmpty() && userCommsItem.acceptButtonAction != null) {
                            dialog.setPrimaryActionText(userCommsItem.acceptButtonTitle) {
                                handleAction(context, userCommsItem.acceptButtonAction, deepLink, -1,
                                    onActionCallback)
                                userCommAccepted = true
                            }
                        }

                        dialog.show()
                        onViewShownCallback?.invoke()
                        submitEnterEvent(userCommsItem)
                    }
                    else -> {
                        logNonFatal(IllegalStateException("Given display " +
                            "style not supported: ${userCommsItem.displayStyleType}"))
                    }
                }
            }
            // Items without a type are ignored without logging or events.
            null -> {}
        }
    }

    /**
     * Items missing from the cache send no exit event, and no modifier is applied here.
     */
    @Synchronized fun onDismissed(userCommId: String) {
        itemCache[userCommId]?.let {
            submitExitEvent(it, false)
        }
    }

    /**
     * Records that the comm's action was taken and runs the activity result callback stored for it.
     */
    @Synchronized fun onActionTaken(userCommId: String, callingActivity: FlipboardActivity, navFrom: String?) {
        // The exit event is skipped for uncached ids, but the stored callback below still runs.
        itemCache[userCommId]?.let {
            submitExitEvent(it, true)
        }
        actionCallbacks[userCommId]?.invoke(callingActivity, navFrom)
    }

    /**
     * Enter and exit events share the type, display style and item id fields, so they can be
     * paired by `item_type`.
     */
    private fun submitEnterEvent(userCommsItem: UserCommsItem) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.user_comm)
        usageEvent.set(UsageEvent.CommonEventData.type, userCommsItem.type.toString())
        userCommsItem.displayStyleType?.let {
            usageEvent.set(UsageEvent.CommonEventData.display_style, it.toString())
        }
        usageEvent.set(UsageEvent.CommonEventData.item_type, userCommsItem.id)
        usageEvent.submit()
    }

    private fun submitExitEvent(userCommsItem: UserCommsItem, actionTaken: Boolean,
            pagesSeen: Int? = null, modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)? = null) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.user_comm)
        usageEvent.set(UsageEvent.CommonEventData.type, userCommsItem.type.toString())
        userCommsItem.displayStyleType?.let {
            usageEvent.set(UsageEvent.CommonEventData.display_style, it.toString())
        }
        usageEvent.set(UsageEvent.CommonEventData.item_type, userCommsItem.id)
        // `target_id` is set to accept only when an action was taken; otherwise the field is left
        // unset.
        if (actionTaken) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
        }
        pagesSeen?.let { usageEvent.set(UsageEvent.CommonEventData.page_num, it) }
        // The caller may replace the event before it is submitted
        val finalUsageEvent = modifyExitUsageEvent?.invoke(usageEvent, actionTaken) ?: usageEvent
        finalUsageEvent.submit()
    }

    private fun fetchItemWithCallbacks(id: String, onErrorCallback: ((Throwable) -> Unit)? = null,
            onItemCallback: (UserCommsItem) -> Unit) {
        // Items are delivered on the main thread because every display path creates views; errors
        // reach `onErrorCallback` only when one is given.
        loadItem(id).observeOnMain()
            .doOnNext { userCommItem -> onItemCallback(userCommItem) }
            .doOnError { t -> onErrorCallback?.invoke(t) }
            .subscribe(EmptyConsumer())
    }

    fun loadCache(context: Context) {
        // Locally built comms fill the cache only when it is empty, so they never overwrite items
        // already fetched.
        if (itemCache.isEmpty()) {
            itemCache.putAll(UserCommsConfig.buildUserComms(context))
        }
    }

    /**
     * Fetches all user comms at once. Loads these into memory.
     */
    fun fetchAll() {
        // The config flag can turn the bulk fetch off, leaving the cache to `loadCache` and the
        // per-id fetches.
        if (!ConfigLoader.getConfig().disableUserCommsApi) {
            val fetchAllObservable = FlipboardManager.instance.configProvider
                .apiService.getEdus()

            fetchAllObservable.subscribeOnIo().doOnNext { response ->
                response.results.forEach {
                    // Later results replace earlier cached items that have the same id.
                    itemCache[it.id] = it
                }
            }.subscribe(EmptyConsumer())
        }
    }

    /**
     * Try to see if we should show the add magazine tip
     */
    fun showAddMagazineTip(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // The section title is both the condition for showing and the argument formatted into the
        // comm's title and description.
        followedTopicSection.title?.let {
            // Accepting adds the section to Home and then either chains the "check it out" comm
            // for topics or marks the follow-tab tip when the tip came from the follow button.
            fetchItemWithCallbacks("add_magazine_to_home") { userCommItem ->
                this.displayUserComm(userCommItem, activity,
                    onActionCallback = { _, _ ->
                        handleHomeSectionChange(addSectionToHome(followedTopicSection, navFrom), activity,
                            navFrom, followedTopicSection, UsageEvent.EventDataType.add_to_home,
                            UsageEvent.MethodEventData.personalize, navFrom, false)
                        if (followedTopicSection.isTopic) {
                            showTopicAddedCheckItOut(activity, followedTopicSection, navFrom)
                        } else if (navFrom == "follow_button") {
                            markAsShown("follow_tab_tip_id")
                        }
                    },
                    title = formatString(userCommItem.title, it),
                    description = formatString(userCommItem.description, it))
            }
        }
    }

    fun showLaunchGroupTip(context: Context) {
        // Stored for the full-screen EDU path and run on the activity's result, with the activity
        // and its `navFrom`.
        val action: (FlipboardActivity, String?) -> Unit = { activity, navFrom ->
            MagazineHelper.onActivityResult(activity, navFrom)
        }
        fetchItemWithCallbacks("launch_group_magazines") { userCommItem ->
            this.displayUserComm(userCommItem, context,
                onViewShownCallback = { UserCommSeenStore.setSeen("launch_group_magazines", true) },
                onActivityResultCallback = action)
        }
    }

    fun showLikeFeedbackSnackbar(context: Context, anchorView: View, authorSectionLink: FeedSectionLink) {
        fetchItemWithCallbacks("like_feedback_snackbar") { userCommItem ->

            val actionUrl = userCommItem.acceptButtonAction?.value?.let {
                // The author's remote id is formatted into the action URL, which then becomes the
                // deep link opened on accept.
                formatString(it, authorSectionLink.remoteid)
            }

            val title = formatString(userCommItem.title, authorSectionLink.title)

            // Nothing is shown unless both the formatted URL and the formatted title are
            // non-blank, for example when the author link has no title.
            if (actionUrl.isNullOrBlank().not() && title.isNullOrBlank().not()) {
                // Despite its name, this callback shows a snackbar confirming the follow, anchored
                // to the same view.
                val showToast: (String?, Int?) -> Unit = { _, _ ->
                    AppRestarter.showSnackbar(anchorView, context.getString(
                        flipboard.core.R.string.section_followed_toast_message,
                        authorSectionLink.title), Snackbar.LENGTH_SHORT)
                }
                this.displayUserComm(userCommItem, context, anchorView,
                    deepLink = actionUrl, title = title, onActionCallback = showToast)
            }
        }
    }

    fun showTopicAddedCheckItOut(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Shown at most once per stored seen flag; the flag is set when the comm becomes visible.
        if (UserCommSeenStore.hasSeen("topic_added_to_home_check_it_out")
                .not()) {
            fetchItemWithCallbacks("topic_added_to_home_check_it_out") { userCommItem ->
                currentSection = followedTopicSection
                // Anchored to the activity's `contentView2`; `currentSection` is recorded just
                // before this so later tips can use the section's title.
                this.displayUserComm(userCommItem, activity, activity.contentView2,
                    onActionCallback = { _, _ ->
                        activity.startActivity(
                            HomeCarouselActivity.buildIntent(activity, navFrom,
                                HomeCarouselActivity.Action.SectionAction(followedTopicSection.sectionId)))
                    },
                    onViewShownCallback = {
                        UserCommSeenStore.setSeen("topic_added_to_home_check_it_out", true)
                    })
            }
        }
    }

    fun showPersonalizeForYouTip(context: Context, personalizeButtonView: View, section: Section) {
        val currentSectionTitle = currentSection?.title

        // All three must hold: a recorded section with a non-blank title, the same local id as the
        // given section, and the tip id present in `shownIds`.
        if (!currentSectionTitle.isNullOrBlank() &&
                currentSection?.localId == section.localId &&
                shownIds.contains("topic_added_personalize_tip")) {

            fetchItemWithCallbacks("topic_added_personalize_tip") { userCommItem ->
                this.displayUserComm(userCommItem, context, personalizeButtonView,
                    title = formatString(userCommItem.title, currentSection?.title ?: ""))
            }
        }
    }

    /**
     * Try to see if we should show the tip for personalize
     */
    fun showPersonalizeTip(context: Context, sectionActionButton: View) {
        // Shown only after something has marked "personalize_for_you" eligible and only if it was
        // never seen before.
        if (shownIds.contains("personalize_for_you").not()
                || UserCommSeenStore.hasSeen("personalize_for_you")) {
            return
        }

        // Accepting makes the follow-tab tip eligible, and showing stores the seen flag so the tip
        // is not repeated.
        fetchItemWithCallbacks("personalize_for_you") { userCommItem ->
            this.displayUserComm(userCommItem, context, sectionActionButton,
                onActionCallback = { _, _ ->
                    markAsShown("follow_tab_tip_id")
                },
                onViewShownCallback = {
                    UserCommSeenStore.setSeen("personalize_for_you", true)
                })

        }
    }

    fun showTopicAddedHomeTip(context: Context, sectionView: View) {
        // Needs a recorded section with a title and the tip id in `shownIds`; the section's title
        // is formatted into the tooltip text.
        if (currentSection?.title.isNullOrBlank().not()
                && shownIds.contains("topic_added_to_home_tip")) {
            fetchItemWithCallbacks("topic_added_to_home_tip") { userCommItem ->
                this.displayUserComm(userCommItem, context, sectionView,
                    title = formatString(userCommItem.title, currentSection?.title ?: ""))
            }
        }
    }
}
