package flipboard.util

import ads2.ActivityNavigator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.DialogFragment
import app.prefs.ViewUtils
import com.flipboard.flip.ItemFlipPresenter
import com.google.android.material.snackbar.Snackbar
import dialogs.DialogBuilder
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import observers.EmptyConsumer
import text.subscribeOnIo

/**
 * What the user does with items, sections and people from menus and buttons: open pages, flip,
 * like, share, mail, connect a service, and mute, block or report someone or something.
 */
object WebActions {

    private const val REQUEST_CONNECT_SERVICE = 20036

    /** The one instance, for callers that reach the actions through it. */
    @JvmStatic
    val instance: WebActions
        get() = this

    /** Hears whether connecting [cService] worked. */
    interface ConnectListener {
        fun onConnected(succeed: Boolean, cService: ConfigService)
    }

    /** Opens the login of [configService]; [listener] hears whether the user connected it. */
    @JvmStatic
    fun connectService(context: Context, configService: ConfigService, listener: ConnectListener) {
        val activity = context as? FlipboardActivity ?: return
        val intent = Intent(activity, ServiceLoginActivity::class.java).putExtra("service", configService.getId())
        activity.startActivityForResultWithListener(intent, REQUEST_CONNECT_SERVICE) { _, resultCode, _ ->
            listener.onConnected(resultCode == Activity.RESULT_OK, configService)
        }
    }

    /** Logs an action of a web page: its category, label and value. */
    @JvmStatic
    fun trackUsage(category: String?, label: String?, value: String?) {
        UsageEvent.create(UsageEvent.EventAction.interact, UsageEvent.EventCategory.general).apply {
            set("category", category)
            set("label", label)
            set("value", value)
        }.submit()
    }

    /** Opens [uri] in the item screen. */
    @JvmStatic
    fun openUrl(context: Context, uri: Uri) {
        ActivityNavigator.openUrl(context, null, uri.toString(), "web_actions")
    }

    /** Opens the source page of [item] in the item screen. */
    @JvmStatic
    fun openOnWeb(context: Context, item: FeedItem) {
        ActivityNavigator.openUrl(context, item.title, item.sourceURL, "view_on_web")
    }

    /** Opens the source page of [item] in the browser of the device. */
    @JvmStatic
    fun openInBrowser(context: Context, item: FeedItem) {
        val url = item.sourceURL ?: return
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            openOnWeb(context, item)
        }
    }

    /** Opens an album item. */
    @JvmStatic
    fun openAlbum(item: FeedItem, activity: FlipboardActivity, navFrom: String) {
        ActivityNavigator.openItem(activity, item, navFrom)
    }

    /** Opens the profile behind [sectionLink]. */
    fun openProfile(activity: FlipboardActivity, sectionLink: FeedSectionLink) {
        SectionLauncher.fromFeedLink(sectionLink).startActivity(activity, "profile")
    }

    /** Opens the mail app with a new message of [subject] and [body], to [to] when given. */
    @JvmStatic
    fun sendEmail(context: Context, subject: String?, body: String?, to: String?) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to ?: "")))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ViewUtils.showToast(context, R.string.activity_to_resolve_email_intent_not_found)
        }
    }

    /**
     * Shares a section: the system share sheet with [title] and its short [url] ([imageUrl] is the
     * image the link shows), sent on behalf of [accountName].
     */
    @JvmStatic
    fun openShareDialog(activity: FlipboardActivity, accountName: String?, title: String, url: String?, imageUrl: String?, sectionId: String?, sectionTopic: String?, navFrom: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, if (url != null) "$title\n$url" else title)
        }
        activity.startActivity(Intent.createChooser(intent, title))
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.section, navFrom).apply {
            set(UsageEvent.CommonEventData.section_id, sectionId)
            set(UsageEvent.CommonEventData.url, url)
        }.submit()
    }

    /** Flips [item] into one of the user's magazines. */
    @JvmStatic
    fun flipItem(activity: FlipboardActivity, serviceId: String, section: Section?, item: FeedItem, navFrom: String, topicName: String?, isNavFromItemPromoted: Boolean) {
        val intent = ItemFlipPresenter.reflipIntent(
            activity, section, item, isNavFromItemPromoted, item.sourceURL, serviceId, false,
            item.availableImage?.largestAvailableUrl, item.title, item.authorImage?.largestAvailableUrl,
            item.authorDisplayName, item.sourceDomain, item.type, item.plainText, item.socialActivityId,
            item.service, item.dateCreated, navFrom,
        )
        activity.startActivity(intent)
    }

    /** Flips the page at [url] into one of the user's magazines. */
    @JvmStatic
    fun flipUrl(activity: FlipboardActivity, url: String, section: Section?, navFrom: String) {
        activity.startActivity(ItemFlipPresenter.shareIntent(activity, url, section, navFrom, null))
    }

    /** Flips [section] (its link) into one of the user's magazines. */
    @JvmStatic
    fun flipSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        val url = section.getFeedUrl() ?: return
        activity.startActivity(ItemFlipPresenter.shareIntent(activity, url, section, navFrom, null))
    }

    /** Likes [item] on [service], or takes the like back when it is liked. */
    @JvmStatic
    fun toggleLike(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, itemView: View?, service: String?, isNavFromItemPromoted: Boolean) {
        val socialId = item.flipboardSocialId ?: return
        val liked = item.isLikedOnService(service ?: item.service ?: "flipboard")
        FlipboardManager.instance.configProvider
            .setItemLiked(item, section, socialId, !liked, service, navFrom, isNavFromItemPromoted)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { itemView?.let { ViewUtils.showToast(it.context, R.string.please_try_again_later) } }
            .subscribe(EmptyConsumer())
    }

    /** Removes [item] from the magazine [section]. */
    @JvmStatic
    fun removeItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        FlipboardManager.instance.sharedStorage.removeItemFromMagazine(
            FlipboardManager.instance.user, section.getMeta().magazineTarget ?: section.getRemoteId(), item,
            object : FlapApi.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    FlipboardManager.instance.user.hideItem(item)
                }

                override fun onError(errorMessage: String?) {
                    activity.runOnUiThread { ViewUtils.showToast(activity, R.string.please_try_again_later) }
                }
            })
    }

    /** Makes [item] the cover of the magazine [section]. */
    @JvmStatic
    fun promoteToCover(item: FeedItem, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        FlipboardManager.instance.sharedStorage.setMagazineCover(
            FlipboardManager.instance.user, section.getMeta().magazineTarget ?: section.getRemoteId(), item,
            object : FlapApi.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.magazine, navFrom).apply {
                        set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                        set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.change_cover)
                        set(UsageEvent.CommonEventData.method, navMethod)
                        set(UsageEvent.CommonEventData.item_id, item.id)
                    }.submit()
                }

                override fun onError(errorMessage: String?) {
                }
            })
    }

    /** Mutes the person behind [authorSectionLink]. */
    @JvmStatic
    fun muteUser(activity: FlipboardActivity, authorSectionLink: FeedSectionLink) {
        FlipboardManager.instance.user.muteAuthor(authorSectionLink)
    }

    /** Blocks the person [userId] of [service]; [view] shows the outcome. */
    @JvmStatic
    fun blockUser(userId: String?, service: String?, view: View) {
        userId ?: return
        FlipboardManager.instance.configProvider.apiService.blockUsers(listOf(userId), service ?: "flipboard")
            .subscribeOnIo()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { Snackbar.make(view, R.string.thank_you_feedback, Snackbar.LENGTH_SHORT).show() }
            .doOnError { ViewUtils.showToast(view.context, R.string.please_try_again_later) }
            .subscribe(EmptyConsumer())
    }

    /** Blocks the person whose profile [section] is, once the user confirms. */
    fun blockUser(section: Section, activity: FlipboardActivity) {
        val userId = section.getProfileUserId() ?: return
        DialogBuilder().apply {
            setTitle(R.string.block_user_dialog_title)
            setMessage(R.string.block_user_dialog_message)
            setPositiveButton(R.string.block_user_confirm_button)
            setNegativeButton(R.string.block_user_cancel_button)
            setListener(object : DialogListener() {
                override fun onPositiveClicked(dialog: DialogFragment) {
                    blockUser(userId, section.getService(), activity.window.decorView)
                }
            })
            show(activity, "block_user")
        }
    }

    private fun flag(section: Section?, item: FeedItem, type: String?) =
        FlipboardManager.instance.configProvider.apiService
            .flagItem(item.socialActivityId ?: item.id, section?.getRemoteId(), item.sourceURL, type)
            .subscribeOnIo()
            .observeOn(AndroidSchedulers.mainThread())

    /** Reports items. */
    object ReportActions {
        /**
         * Asks the user to confirm the report of [item] as [reportType], then sends it;
         * [onSuccess] or [onFailure] runs with the outcome.
         */
        @JvmStatic
        fun showReportDialog(activity: FlipboardActivity, section: Section?, item: FeedItem, reportType: String?, isMute: Boolean, onSuccess: () -> Unit, onFailure: () -> Unit) {
            DialogBuilder().apply {
                setTitle(R.string.flag_inappropriate)
                setMessage(R.string.report_author_alert_message)
                setPositiveButton(R.string.flag_inappropriate)
                setNegativeButton(R.string.cancel_button)
                setListener(object : DialogListener() {
                    override fun onPositiveClicked(dialog: DialogFragment) {
                        flag(section, item, reportType)
                            .doOnNext {
                                onSuccess()
                                ViewUtils.showToast(activity, R.string.thank_you_feedback)
                            }
                            .doOnError { onFailure() }
                            .subscribe(EmptyConsumer())
                    }

                    override fun onNegative(dialog: DialogFragment) {
                        onFailure()
                    }
                })
                show(activity, "report_item")
            }
        }
    }

    /** Sends a report and thanks the user, offering to mute (and undo the mute) where [isMute]. */
    object ReportConfirmation {
        @JvmStatic
        fun show(activity: FlipboardActivity, section: Section, item: FeedItem, actionType: String, isMute: Boolean, muteListener: View.OnClickListener, unmuteListener: View.OnClickListener) {
            flag(section, item, actionType)
                .doOnNext {
                    val root = activity.window.decorView.findViewById<View>(android.R.id.content)
                    val snackbar = Snackbar.make(root, R.string.thank_you_feedback, Snackbar.LENGTH_LONG)
                    if (isMute) {
                        snackbar.setAction(R.string.show_less_mute_user) { view ->
                            muteListener.onClick(view)
                            Snackbar.make(root, R.string.thank_you_feedback, Snackbar.LENGTH_LONG)
                                .setAction(R.string.undo_button, unmuteListener)
                                .show()
                        }
                    }
                    snackbar.show()
                }
                .doOnError { ViewUtils.showToast(activity, R.string.please_try_again_later) }
                .subscribe(EmptyConsumer())
        }
    }

    /** Reports people. */
    class Reporter {
        /** Asks the user to confirm the report of the person [userId], then sends it. */
        fun report(activity: FlipboardActivity, userId: String, username: String?, section: Section) {
            DialogBuilder().apply {
                setTitle(R.string.menu_report_user)
                setMessage(R.string.report_author_alert_message)
                setPositiveButton(R.string.menu_report_user)
                setNegativeButton(R.string.cancel_button)
                setListener(object : DialogListener() {
                    override fun onPositiveClicked(dialog: DialogFragment) {
                        FlipboardManager.instance.configProvider.apiService.reportUser(userId, section.getRemoteId())
                            .subscribeOnIo()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext { ViewUtils.showToast(activity, R.string.thank_you_feedback) }
                            .doOnError { ViewUtils.showToast(activity, R.string.please_try_again_later) }
                            .subscribe(EmptyConsumer())
                    }
                })
                show(activity, "report_user")
            }
        }

        companion object {
            @JvmField
            val instance = Reporter()
        }
    }
}
