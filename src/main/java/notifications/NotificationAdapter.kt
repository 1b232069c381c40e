package notifications

import ads.reporting.UsageEventFactory
import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.prefs.PrefsDelegates.longPref
import app.prefs.ViewUtils.resolveColor
import app.prefs.ViewUtils.setTextOrHide
import app.prefs.ViewUtils.setTint
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.OverflowMenu
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.CommentsDisplayOptions
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FeedItemViewHolder.FeedItemHolder
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.ImageLoader
import flipboard.util.WebActions
import notifications.NotificationKind.TYPE_ADD
import notifications.NotificationKind.TYPE_COMMENT
import notifications.NotificationKind.TYPE_COMMENT_MENTION
import notifications.NotificationKind.TYPE_FOLLOW
import notifications.NotificationKind.TYPE_FOLLOW_YOU
import notifications.NotificationKind.TYPE_LIKE
import notifications.NotificationKind.TYPE_RETWEET
import time.AvatarUrlBuilder
import time.DateFormatter
import ads2.ActionSheet
import ads2.FontStyleSpan
import ads2.logNonFatal

internal class NotificationAdapter(
    private var flActivity: FlipboardActivity,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class ViewType {
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        ITEM_COMMENT, // for TYPE_COMMENT, TYPE_COMMENT_MENTION, TYPE_ACTIVITY_PUB_MENTION, TYPE_ACTIVITY_PUB_REPLY_DIRECT, TYPE_ACTIVITY_PUB_REPLY_THREAD
        ITEM_ACCEPT_INVITE, // for TYPE_FOLLOW_YOU, TYPE_INVITE_ACCEPT
        ITEM_RETWEET, // for TYPE_RETWEET, TYPE_ACTIVITY_PUB_ANNOUNCE
        ITEM_LIKE, // for TYPE_LIKE, TYPE_ACTIVITY_PUB_LIKE
        ITEM_ADD, // for TYPE_ADD
        ITEM_DEFAULT;

        companion object {
            /**
             * Any int that is not an ordinal of this enum, such as -1, falls back to ITEM_DEFAULT
             * instead of throwing.
             */
            fun fromValue(value: Int) =
                values().find { it.ordinal == value } ?: ITEM_DEFAULT
        }
    }

    private var section: Section? = null
    private val items = ArrayList<NotificationViewItem>()

    /**
     * This returns the live backing list, so it reflects later calls to updateItems.
     */
    fun getItems(): List<NotificationViewItem> = items

    /**
     * This is kept in the settings preferences, so it persists across adapter instances. The
     * default of -1 makes every item with a non-negative date show as unread until the first
     * click.
     */
    private val newestReadTimestampPref = longPref(
        prefs = SettingsPreferences.settingsPrefs,
        key = "newestReadNotificationTimestamp",
        default = -1L,
    )
    private var newestReadNotificationTimestamp by newestReadTimestampPref

    private interface ItemBinder {
        fun bind(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            newestReadNotificationTimestamp: Long,
        )
    }

    private interface ItemClickBinder {
        fun setClickListener(context: Context, section: Section?, feedItem: FeedItem, onUpdateItem: () -> Unit)
    }

    /**
     * The header binds only its title. It is not an ItemClickBinder, so header rows get no click
     * listener.
     */
    private class HeaderViewHolder(
        context: Context,
        parent: ViewGroup,
        view: View = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header, parent, false)
    ) : RecyclerView.ViewHolder(view), ItemBinder {

        private val titleView = itemView.findViewById<TextView>(R.id.title)

        override fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadNotificationTimestamp: Long) {
            titleView.text = feedItem.title
        }
    }

    /**
     * This holder implements neither binder interface, so onBindViewHolder leaves it untouched.
     */
    private class LoadMoreViewHolder(
        context: Context,
        parent: ViewGroup,
        view: View = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_loading, parent, false)
    ) : RecyclerView.ViewHolder(view)

    private class NetworkErrorViewHolder(
        context: Context,
        parent: ViewGroup,
        view: View = LayoutInflater.from(context).inflate(R.layout.notifications_network_error, parent, false)
    ) : RecyclerView.ViewHolder(view)

    /**
     * This binds the shared row layout by calling its hooks in a fixed order. Subclasses override
     * only the hooks whose content differs per notification kind.
     */
    private abstract class BaseViewHolder(
        val activity: FlipboardActivity,
        parent: ViewGroup,
        view: View = LayoutInflater.from(activity).inflate(R.layout.notification_item, parent, false),
    ) : RecyclerView.ViewHolder(view), ItemBinder, ItemClickBinder {

        private val avatar = itemView.findViewById<ImageView>(R.id.notification_item_avatar)
        private val indicator = itemView.findViewById<View>(R.id.notification_item_indicator)
        private val attributionBadge = itemView.findViewById<AttributionBadgeView>(R.id.notification_item_avatar_badge)
        private val titleView = itemView.findViewById<TextView>(R.id.notification_item_title)
        val textView = itemView.findViewById<TextView>(R.id.notification_item_text)
        val captionView = itemView.findViewById<TextView>(R.id.notification_item_caption)
        private val imageView = itemView.findViewById<FLMediaView>(R.id.notification_item_image)
        val overflowButton = itemView.findViewById<View>(R.id.notification_item_button_overflow)
        val replyButton = itemView.findViewById<View>(R.id.notification_item_button_reply)
        val favoriteButton = itemView.findViewById<ImageView>(R.id.notification_item_button_favorite)
        /**
         * The follow source is set once, at construction, and applies to every row this holder
         * binds.
         */
        val followButton = itemView.findViewById<FollowButton>(R.id.notification_item_button_follow).apply {
            from = "notification_list"
        }

        protected var section: Section? = null
            private set
        protected var feedItem: FeedItem? = null
            private set

        private fun submitReportUsage(
            feedItem: FeedItem,
            section: Section?,
            isSubmitted: Boolean,
            reportType: String?
        ) {
            // success is 1 or 0, and target_id carries the report type, which is null when the
            // sheet was cancelled.
            UsageEventFactory.create(EventCategory.item, EventAction.report, section, feedItem, null).apply {
                set(CommonEventData.success, if (isSubmitted) 1 else 0)
                set(CommonEventData.nav_from, "notification_list")
                set(CommonEventData.target_id, reportType)
            }.submit()
        }

        protected open fun bindBadge(isFromActivityPub: Boolean, serviceBadgeUrl: String?) {
            attributionBadge.visibility = View.GONE
        }

        protected open fun bindAvatar(context: Context, feedItem: FeedItem) {
            loadAvatar(context, feedItem)
        }

        protected open fun bindCaption(context: Context, feedItem: FeedItem) {
            captionView.visibility = View.GONE
        }

        protected open fun bindImage(context: Context, feedItem: FeedItem) {
            bindReferredImage(context, feedItem)
        }

        protected open fun bindText(context: Context, feedItem: FeedItem) {
            showText(context, feedItem)
        }

        protected open fun bindTitle(feedItem: FeedItem) {
            titleView.setTextOrHide(feedItem.contentTitle)
        }

        protected open fun bindUnreadIndicator(feedItem: FeedItem, newestReadNotificationTimestamp: Long) {
            // The comparison is strict, so the clicked item, whose date equals the stored mark,
            // shows as read. INVISIBLE keeps the indicator's space so rows stay aligned.
            indicator.visibility =
                if (feedItem.dateCreated > newestReadNotificationTimestamp) View.VISIBLE else View.INVISIBLE
        }

        protected open fun bindExtras(context: Context, feedItem: FeedItem, section: Section?, isFromActivityPub: Boolean) {
            hideActions()
        }

        override fun bind(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            newestReadNotificationTimestamp: Long,
        ) {
            // These are kept on the holder because CommentViewHolder's attach listener and
            // commentary observer read them after bind has returned.
            this.section = section
            this.feedItem = feedItem

            // bindReferredImage only loads when the image view is visible, so it is reset to
            // visible first. Otherwise a recycled holder whose image was hidden for an earlier row
            // would never show an image again.
            imageView.clear()
            imageView.visibility = View.VISIBLE

            bindUnreadIndicator(feedItem, newestReadNotificationTimestamp)
            bindAvatar(context, feedItem)
            bindTitle(feedItem)
            bindText(context, feedItem)
            bindCaption(context, feedItem)
            bindImage(context, feedItem)

            // An item with no notificationType is treated as not ActivityPub.
            val isFromActivityPub: Boolean = feedItem.notificationType?.isFromActivityPub() ?: false
            // A service badge URL exists only when the item has a userid.
            val serviceBadgeUrl: String? = feedItem.userid?.let { AvatarUrlBuilder.build(it) }
            bindBadge(isFromActivityPub, serviceBadgeUrl)
            // Extras are bound last, and each override sets the visibility of every action button
            // it uses.
            bindExtras(context, feedItem, section, isFromActivityPub)
        }

        override fun setClickListener(context: Context, section: Section?, feedItem: FeedItem, onUpdateItem: () -> Unit) {
            // A click listener is installed only when the context is a FlipboardActivity.
            val activity = context as? FlipboardActivity ?: return
            itemView.setOnClickListener {
                // The item is marked read before any navigation. This also happens when the
                // activity is not visible and nothing opens.
                onUpdateItem()
                val notificationType = feedItem.notificationType
                // TYPE_FOLLOW items and items without referred items always take the second
                // branch, which opens a section link or actionURL.
                if (notificationType != TYPE_FOLLOW && feedItem.hasReferredByItems()) {
                    if (activity.isVisible()) {
                        // A magazine link takes priority over a community link.
                        val sectionLink = feedItem.magazineSectionLink ?: feedItem.communitySectionLink
                        if (notificationType == TYPE_ADD && sectionLink != null) {
                            // grouped notifications don't open at a specific item
                            val refItem = feedItem.takeIf { !it.grouped }?.referredByItems?.firstOrNull()?.toValidItem()
                            if (refItem != null) {
                                // The referred item is cached under the section's remoteid, and
                                // its id is passed as itemIdToOpen. For grouped items both
                                // steps are skipped and refItem?.id is null.
                                FeedItemCache.putItemByKey(sectionLink.remoteid, refItem.legacyItem)
                            }
                            SectionLauncher.fromFeedLinkWithReferral(sectionLink).startActivity(
                                activity,
                                navFrom = "notification_list",
                                itemIdToOpen = refItem?.id
                            )
                        } else if (notificationType == NotificationKind.TYPE_ACCEPTED_YOUR_INVITE && sectionLink != null) {
                            SectionLauncher.fromFeedLinkWithReferral(sectionLink).startActivity(
                                activity,
                                navFrom = "notification_list"
                            )
                        } else if (feedItem.actionURL != null &&
                            (notificationType == NotificationKind.MILESTONE || notificationType == NotificationKind.STATS)
                        ) {
                            FlipboardUrlHandler.open(
                                activity,
                                Uri.parse(feedItem.actionURL),
                                "notification_list",
                                null,
                                null
                            )
                        } else {
                            // This is the fallback for other types: it opens the comments of the
                            // first referred item, and does nothing if there is none.
                            feedItem.referredByItems?.getOrNull(0)?.openReferredItem(section)
                        }
                    }
                } else {
                    // Only the first section link is used, and it takes priority over actionURL.
                    if (!feedItem.sectionLinks.isNullOrEmpty()) {
                        feedItem.sectionLinks?.firstOrNull()
                            ?.let { sectionLink ->
                                SectionLauncher.fromFeedLinkWithReferral(sectionLink).startActivity(
                                    activity, navFrom = "notification_list"
                                )
                            }
                    } else if (feedItem.actionURL != null) {
                        // If opening actionURL throws, the error is logged with the URL instead of
                        // crashing the click.
                        try {
                            FlipboardUrlHandler.open(
                                activity,
                                Uri.parse(feedItem.actionURL),
                                "notification_list",
                                null,
                                null
                            )
                        } catch (e: Exception) {
                            logNonFatal(e, feedItem.actionURL)
                        }
                    }
                }
            }
        }

        private fun showAuthorMenu(feedItem: FeedItem, section: Section?, view: View) {
            val context = itemView.context
            OverflowMenu(context, view).apply {
                // Mute and block are offered only when the item has an author section link. Block
                // also needs the display name for its title and the userID and service for the
                // request.
                feedItem.authorSectionLink?.let { authorSectionLink ->
                    addItemById(R.string.show_less_mute_user) {
                        WebActions.muteUser(activity, authorSectionLink)
                    }
                    if (authorSectionLink.authorDisplayName != null && authorSectionLink.userID != null && authorSectionLink.service != null) {
                        addItemByTitle(itemView.context.getString(R.string.block_user_with_name, authorSectionLink.authorDisplayName)) {
                            confirmBlockUser(authorSectionLink, view)
                        }
                    }
                }

                // Reports target the first referred item, not the notification itself.
                feedItem.referredByItems?.firstOrNull()?.let {
                    addItemById(R.string.flag_inappropriate) {
                        showReportOptions(section, it)
                    }
                }
            }.show()
        }

        private fun confirmBlockUser(authorSectionLink: FeedSectionLink, view: View) {
            MaterialAlertDialogBuilder(itemView.context).apply {
                setTitle(itemView.context.getString(R.string.block_user_alert_title, authorSectionLink.authorDisplayName))
                setMessage(R.string.block_user_alert_message)
                setNegativeButton(R.string.block_user_cancel_button, null)
                setPositiveButton(R.string.block_user_confirm_button) { _, _ -> blockUser(authorSectionLink, view) }
                show()
            }
        }

        private fun blockUser(authorSectionLink: FeedSectionLink, view: View) {
            WebActions.blockUser(authorSectionLink.userID, authorSectionLink.service, view)
        }

        private fun showReportOptions(section: Section?, feedItem: FeedItem) {
            UsageEventFactory.create(EventCategory.item, EventAction.tap_report, section, feedItem, null).apply {
                set(CommonEventData.nav_from, "notification_list")
            }.submit()

            ActionSheet.create(activity).apply {
                addHeaderResource(R.string.report_inappropriate_title)
                addActionWithResources(R.string.report_content_type_offensive) { showReportDialog(activity, feedItem, section, "offensive") }
                addActionWithResources(R.string.report_content_type_explicit) { showReportDialog(activity, feedItem, section, "nsfw") }
                addActionWithResources(R.string.report_content_type_objectionable) {
                    showReportDialog(
                        activity,
                        feedItem,
                        section,
                        "objectionable"
                    )
                }
                // Dismissing the sheet records a report event with success 0 and no report type.
                setOnCancelListener { submitReportUsage(feedItem, section, false, null) }
            }.show()
        }

        private fun showReportDialog(
            activity: FlipboardActivity,
            feedItem: FeedItem,
            section: Section?,
            reportType: String
        ) {
            // One callback records the report with success 1 and the other with success 0, both
            // tagged with the chosen type.
            WebActions.ReportActions.showReportDialog(
                activity,
                section,
                feedItem,
                reportType,
                false,
                { submitReportUsage(feedItem, section, true, reportType) },
                { submitReportUsage(feedItem, section, false, reportType) },
            )
        }

        private fun loadAvatar(context: Context, feedItem: FeedItem) {
            ImageLoader.create(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .load(feedItem.authorImage)
                .into(avatar)
            avatar.setOnClickListener { openAuthorSection(context, feedItem) }
        }

        /**
         * This falls back to a user section built from userid and service. If either is missing,
         * the avatar click does nothing.
         */
        private fun openAuthorSection(context: Context, feedItem: FeedItem) {
            feedItem.authorSectionLink?.let { authorSectionLink ->
                SectionLauncher.fromFeedLinkWithReferral(authorSectionLink).startActivity(
                    context, navFrom = "notification_list"
                )
            } ?: run {
                val userid = feedItem.userid
                val service = feedItem.service
                if (userid != null && service != null) {
                    SectionLauncher.fromSection(Section.forUser(userid, service)).startActivity(
                        context, navFrom = "notification_list"
                    )
                }
            }
        }

        private fun hideActions() {
            overflowButton.visibility = View.GONE
            replyButton.visibility = View.GONE
            favoriteButton.visibility = View.GONE
            followButton.visibility = View.GONE
        }

        private fun hideImage() {
            imageView.clear()
            imageView.visibility = View.GONE
        }

        protected fun showOverflowMenu(feedItem: FeedItem, section: Section?) {
            overflowButton.visibility = View.VISIBLE
            overflowButton.setOnClickListener { showAuthorMenu(feedItem, section, overflowButton) }
        }

        protected fun showAttribution(badge: AttributionBadgeView.BadgeType, serviceBadgeUrl: String?) {
            attributionBadge.visibility = View.VISIBLE
            if (badge == AttributionBadgeView.BadgeType.SERVICE_FEDIVERSE && serviceBadgeUrl != null) {
                attributionBadge.setBadgeUrl(serviceBadgeUrl)
            } else {
                attributionBadge.setAttribution(badge)
            }
        }

        protected fun bindReferredImage(context: Context, feedItem: FeedItem) {
            // The image is taken from the first referred item's imageUrl, or else from the content
            // image at the best fit for a square of the row icon size.
            var imageUrl = feedItem.referredByItems?.run {
                if (isNotEmpty()) get(0).imageUrl else null
            }
            val size = context.resources.getDimensionPixelSize(R.dimen.row_icon_size_notification)
            if (imageUrl == null) {
                val leadImage = feedItem.contentImage
                imageUrl = leadImage?.getBestFitUrl(size, size)
            }
            // This relies on the reset in bind. A row keeps its image only when a URL was found,
            // otherwise the view is cleared and collapsed.
            if (imageView.getVisibility() == View.VISIBLE && imageUrl != null) {
                ImageLoader.create(context).load(imageUrl).into(imageView)
            } else {
                hideImage()
            }
        }

        /**
         * Pass showAction false when the timestamp belongs on the caption line instead.
         */
        protected fun showText(context: Context, feedItem: FeedItem, showAction: Boolean = true) {
            var styledText = buildAuthorText(context, feedItem.text, feedItem)
            if (showAction) {
                styledText = styledText?.append(buildTimestampText(context, feedItem))
            }
            textView.text = styledText
        }

        fun FeedItem.openReferredItem(section: Section?) {
            FeedActionsHandler.handleComment(
                SectionNavParams(activity, section, "notification_list"),
                CommentsDisplayOptions.CommentsDisplayItemOptions(this),
            )
        }

        protected fun buildAuthorText(
            context: Context,
            originalText: String?,
            feedItem: FeedItem
        ): SpannableStringBuilder? {
            // Null text yields null, so no timestamp is appended and the text view ends up empty.
            originalText ?: return null
            val text = SpannableStringBuilder(originalText)
            var authorDisplayName: String? = null
            var sectionLauncher: SectionLauncher? = null

            // The author section link is preferred. Otherwise the name comes from the item, and a
            // user section is built only when both userid and service are present.
            feedItem.authorSectionLink?.let { authorSectionLink ->
                authorDisplayName = authorSectionLink.authorDisplayName
                sectionLauncher = SectionLauncher.fromFeedLinkWithReferral(authorSectionLink)
            } ?: run {
                authorDisplayName = feedItem.authorDisplayName
                val userid = feedItem.userid
                val service = feedItem.service
                if (userid != null && service != null) {
                    sectionLauncher = SectionLauncher.fromSection(Section.forUser(userid, service))
                }
            }

            if (authorDisplayName != null && sectionLauncher != null) {
                // Only the first occurrence of the author name is bolded and made clickable. In
                // "Ann liked Ann's post" that is the span 0..3. If the name is not in the text,
                // the text stays plain.
                val startNamePosition = text.indexOf(authorDisplayName!!)
                if (startNamePosition != -1) {
                    val endNamePosition = startNamePosition + authorDisplayName!!.length
                    text.setSpan(
                        FontStyleSpan(FlipboardManager.instance.getFontByName("bold")),
                        startNamePosition, endNamePosition,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
                    )
                    text.setSpan(
                        AuthorClickSpan(sectionLauncher!!, context),
                        startNamePosition, endNamePosition,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
                    )
                }
            }
            return text
        }

        protected fun buildTimestampText(context: Context, feedItem: FeedItem): Spannable {
            val ts = SpannableStringBuilder()
            // The leading space separates the timestamp from the text it is appended to.
            ts.append(" ${DateFormatter.formatRelative(feedItem.dateCreated, context)}")
            ts.setSpan(
                ForegroundColorSpan(resolveColor(context, R.attr.textTertiary)),
                0, ts.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
            )
            return ts
        }

        class AuthorClickSpan(
            private val launcher: SectionLauncher,
            private val context: Context,
        ) : ClickableSpan() {
            override fun onClick(widget: View) {
                launcher.startActivity(context, navFrom = "notification_list")
            }

            /**
             * The author link is drawn like normal primary text, with no underline or link color.
             */
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = resolveColor(context, R.attr.textPrimary)
            }
        }
    }

    private class DefaultViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        BaseViewHolder(activity, parent) {

        override fun bindBadge(isFromActivityPub: Boolean, serviceBadgeUrl: String?) {
            if (isFromActivityPub) {
                showAttribution(AttributionBadgeView.BadgeType.SERVICE_FEDIVERSE, serviceBadgeUrl)
            } else {
                // Non-ActivityPub items fall back to the base behavior, which hides the badge.
                super.bindBadge(false, null)
            }
        }

        override fun bindImage(context: Context, feedItem: FeedItem) {
            bindReferredImage(context, feedItem)
        }
    }

    private class FollowViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        BaseViewHolder(activity, parent) {

        override fun bindExtras(context: Context, feedItem: FeedItem, section: Section?, isFromActivityPub: Boolean) {
            overflowButton.visibility = View.GONE
            replyButton.visibility = View.GONE
            favoriteButton.visibility = View.GONE
            val sectionLinks = feedItem.sectionLinks
            if (!sectionLinks.isNullOrEmpty()) {
                followButton.visibility = View.VISIBLE
                // The follow button is tied to the user's section for the first section link only.
                followButton.setSection(FlipboardManager.instance.user.getSectionByLink(sectionLinks[0]))
            } else {
                followButton.visibility = View.GONE
            }
        }
    }

    private class LikeViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        BaseViewHolder(activity, parent) {

        override fun bindBadge(isFromActivityPub: Boolean, serviceBadgeUrl: String?) {
            if (isFromActivityPub) {
                showAttribution(AttributionBadgeView.BadgeType.SERVICE_FEDIVERSE, serviceBadgeUrl)
            } else {
                showAttribution(AttributionBadgeView.BadgeType.LIKE, serviceBadgeUrl)
            }
        }

        override fun bindImage(context: Context, feedItem: FeedItem) {
            bindReferredImage(context, feedItem)
        }
    }

    private class RetweetViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        BaseViewHolder(activity, parent) {

        override fun bindBadge(isFromActivityPub: Boolean, serviceBadgeUrl: String?) {
            if (isFromActivityPub) {
                showAttribution(AttributionBadgeView.BadgeType.SERVICE_FEDIVERSE, serviceBadgeUrl)
            } else {
                // Retweets reuse the ADD badge when they are not from ActivityPub.
                showAttribution(AttributionBadgeView.BadgeType.ADD, serviceBadgeUrl)
            }
        }

        override fun bindImage(context: Context, feedItem: FeedItem) {
            bindReferredImage(context, feedItem)
        }
    }

    private class CommentViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        BaseViewHolder(activity, parent) {

        private var isFromActivityPub = false

        /**
         * This redraws the like button when the first referred item's commentary changes. It uses
         * the stored section and isFromActivityPub, not the values from a bind call.
         */
        private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                bindLike(item, section, isFromActivityPub)
            }
        }

        /**
         * The observer is registered on the first referred item of whatever feedItem is bound when
         * the view attaches, and removed from the one bound when it detaches.
         */
        init {
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    feedItem?.referredByItems?.firstOrNull()
                        ?.addObserver(commentaryObserver)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    feedItem?.referredByItems?.firstOrNull()
                        ?.removeObserver(commentaryObserver)
                }
            })
        }

        override fun bindBadge(isFromActivityPub: Boolean, serviceBadgeUrl: String?) {
            val badge = if (isFromActivityPub) {
                AttributionBadgeView.BadgeType.SERVICE_FEDIVERSE
            } else {
                AttributionBadgeView.BadgeType.COMMENT
            }
            showAttribution(badge, serviceBadgeUrl)
        }

        override fun bindCaption(context: Context, feedItem: FeedItem) {
            // A caption appears only when both textNoCaption and caption are non-blank. bindText
            // then shows textNoCaption without a timestamp, and the caption carries the timestamp.
            // Both methods must test the same condition.
            val captionText: Spannable? =
                if (feedItem.textNoCaption.isNullOrBlank() || feedItem.caption.isNullOrBlank()) {
                    null
                } else {
                    buildAuthorText(context, feedItem.caption, feedItem)?.append(
                        buildTimestampText(
                            context,
                            feedItem
                        )
                    )
                }
            captionView.setTextOrHide(captionText)
        }

        override fun bindText(context: Context, feedItem: FeedItem) {
            // This condition must match the one in bindCaption so that exactly one of the two
            // lines ends with the timestamp.
            val captionIsAttributedStatus =
                !feedItem.textNoCaption.isNullOrBlank() && !feedItem.caption.isNullOrBlank()
            val text = buildAuthorText(
                context,
                if (captionIsAttributedStatus)
                    feedItem.textNoCaption else
                    feedItem.text, feedItem
            )
            textView.text =
                if (captionIsAttributedStatus) text else text?.append(buildTimestampText(context, feedItem))
        }

        private fun bindLike(socialItem: FeedItem?, section: Section?, isFromActivityPub: Boolean) {
            // The like button appears only for ActivityPub items that have a first referred item,
            // and it reads the like state on the "flipboard" service.
            if (socialItem != null && isFromActivityPub) {
                val favorited = socialItem.isLikedOnService("flipboard")
                favoriteButton.setImageResource(
                    if (favorited) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart
                )
                setTint(
                    favoriteButton,
                    if (favorited) null else resolveColor(activity, R.attr.newTextSecondary)
                )
                favoriteButton.visibility = View.VISIBLE
                favoriteButton.setOnClickListener {
                    FeedActionsHandler.likeItem(
                        SectionNavParams(activity, section, "notification_list"),
                        FeedItemHolder(socialItem, "flipboard", null)
                    )
                }
            } else {
                favoriteButton.visibility = View.GONE
            }
        }

        override fun bindExtras(context: Context, feedItem: FeedItem, section: Section?, isFromActivityPub: Boolean) {
            // This is stored so the commentary observer can redraw the like button with the same
            // flag.
            this.isFromActivityPub = isFromActivityPub
            followButton.visibility = View.GONE
            val referredByItems = feedItem.referredByItems
            if (!referredByItems.isNullOrEmpty()) {
                showOverflowMenu(feedItem, section)
                val item = referredByItems.firstOrNull()
                replyButton.visibility = View.VISIBLE
                replyButton.setOnClickListener {
                    item?.openReferredItem(section)
                }
                bindLike(item, section, isFromActivityPub)
            } else {
                overflowButton.visibility = View.GONE
                replyButton.visibility = View.GONE
                favoriteButton.visibility = View.GONE
            }
        }
    }

    private class AddViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        BaseViewHolder(activity, parent) {

        /**
         * The status comes from the first referred item. The result is null when there are no
         * referred items.
         */
        private fun getReferredStatusText(feedItem: FeedItem): String? {
            return feedItem.referredByItems?.firstOrNull()?.statusText
        }

        /**
         * Adds always show the ADD badge, even when they come from ActivityPub.
         */
        override fun bindBadge(isFromActivityPub: Boolean, serviceBadgeUrl: String?) {
            showAttribution(AttributionBadgeView.BadgeType.ADD, serviceBadgeUrl)
        }

        override fun bindCaption(context: Context, feedItem: FeedItem) {
            val statusText = getReferredStatusText(feedItem)

            val captionText = buildAuthorText(context, statusText, feedItem)
                ?.append(buildTimestampText(context, feedItem))

            captionView.setTextOrHide(captionText)
        }

        override fun bindImage(context: Context, feedItem: FeedItem) {
            bindReferredImage(context, feedItem)
        }

        override fun bindText(context: Context, feedItem: FeedItem) {
            // A non-empty status on the first referred item moves the timestamp to the caption.
            // Whitespace-only status still counts as present here.
            val captionIsAttributedStatus = !getReferredStatusText(feedItem).isNullOrEmpty()
            showText(context, feedItem, !captionIsAttributedStatus)
        }

        override fun bindExtras(context: Context, feedItem: FeedItem, section: Section?, isFromActivityPub: Boolean) {
            followButton.visibility = View.GONE
            val captionIsAttributedStatus = !getReferredStatusText(feedItem).isNullOrEmpty()
            val item = feedItem.referredByItems?.firstOrNull()
            // Reply and overflow appear only when the status caption is shown, a first referred
            // item exists and the section is non-null.
            if (captionIsAttributedStatus && item != null && section != null) {
                showOverflowMenu(feedItem, section)
                replyButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener { item.openReferredItem(section) }
                }
                favoriteButton.visibility = View.GONE
            } else {
                overflowButton.visibility = View.GONE
                replyButton.visibility = View.GONE
                favoriteButton.visibility = View.GONE
            }
        }
    }

    /**
     * This replaces the whole list and redraws every row.
     */
    fun updateItems(section: Section?, newItems: List<NotificationViewItem>) {
        this.section = section
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * The read mark only moves forward. With 1000 stored, a click on an item created at 900 leaves
     * it at 1000, and every item dated 1000 or earlier counts as read.
     */
    fun updateNewestReadTimestamp(dateCreated: Long) {
        if (dateCreated > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = dateCreated
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item.item) {
            NotificationViewItem.NotificationViewType.HEADER -> ViewType.HEADER
            NotificationViewItem.NotificationViewType.LOAD_MORE -> ViewType.LOAD_MORE
            NotificationViewItem.NotificationViewType.NETWORK_ERROR -> ViewType.NETWORK_ERROR
            else -> {
                when (item.type?.notificationType) {
                    NotificationKind.TYPE_ADD -> ViewType.ITEM_ADD
                    TYPE_COMMENT,
                    TYPE_COMMENT_MENTION,
                    NotificationKind.TYPE_ACTIVITY_PUB_MENTION,
                    NotificationKind.TYPE_ACTIVITY_PUB_REPLY_DIRECT,
                    NotificationKind.TYPE_ACTIVITY_PUB_REPLY_THREAD -> ViewType.ITEM_COMMENT
                    TYPE_FOLLOW_YOU, NotificationKind.TYPE_INVITE_ACCEPT -> ViewType.ITEM_ACCEPT_INVITE
                    TYPE_LIKE, NotificationKind.TYPE_ACTIVITY_PUB_LIKE -> ViewType.ITEM_LIKE
                    TYPE_RETWEET, NotificationKind.TYPE_ACTIVITY_PUB_ANNOUNCE -> ViewType.ITEM_RETWEET
                    else -> ViewType.ITEM_DEFAULT
                }
            }
        }.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (ViewType.fromValue(viewType)) {
            ViewType.HEADER -> HeaderViewHolder(flActivity, parent)
            ViewType.LOAD_MORE -> LoadMoreViewHolder(flActivity, parent)
            ViewType.NETWORK_ERROR -> NetworkErrorViewHolder(flActivity, parent)
            ViewType.ITEM_COMMENT -> CommentViewHolder(flActivity, parent)
            ViewType.ITEM_ACCEPT_INVITE -> FollowViewHolder(flActivity, parent)
            ViewType.ITEM_RETWEET -> RetweetViewHolder(flActivity, parent)
            ViewType.ITEM_LIKE -> LikeViewHolder(flActivity, parent)
            ViewType.ITEM_ADD -> AddViewHolder(flActivity, parent)
            ViewType.ITEM_DEFAULT -> DefaultViewHolder(flActivity, parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows whose type is null are left unbound: neither bind nor the click listener runs for
        // them.
        items[position].type?.let { feedItem ->
            if (holder is ItemBinder) {
                (holder as ItemBinder).bind(flActivity, feedItem, this@NotificationAdapter.section, newestReadNotificationTimestamp)
            }
            if (holder is ItemClickBinder) {
                (holder as ItemClickBinder).setClickListener(flActivity, this@NotificationAdapter.section, feedItem) {
                    // Only BaseViewHolder subclasses implement ItemClickBinder, so this is where
                    // the read mark is updated.
                    if (holder is BaseViewHolder) {
                        updateNewestReadTimestamp(feedItem.dateCreated)
                        notifyItemChanged(position)
                    }
                }
            }
        }
    }
}
