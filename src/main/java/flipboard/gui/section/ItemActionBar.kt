/*
 * Fills the strip below a feed item: attribution, an optional linkified caption, the Compose
 * like/comment/flip/share bar and a more button. bind() sets all of these from a Section and a
 * FeedItem and wires the click handlers. The core actions bar also needs live counts. When the
 * item has social activity, itemObserver is registered on the bound item while the view is
 * attached. Commentary changes go through mainThreadObserver to onItemChanged, which recomputes
 * the counts. onMeasure then decides whether the caption and comment-box decoration show, based on
 * the height available.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.flipboard.data.models.ValidSectionLink

import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.gui.section.FeedActionInfo.ItemInfo
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getAccountService

import app.prefs.ViewUtils.getColorCompat
import app.prefs.ViewUtils.getColorCompatFromAttribute

import util.applyInvertedTint
import ads2.getFlipboardActivity
import util.linkify

/** This view holds the attribution, caption and buttons that appear below an item. */
class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * bind and updateActionStates change its coreActionStates in place; they never replace the
     * object.
     */
    private val coreActionsBar by bindView<CoreActionsBar>(R.id.item_action_bar_core_actions_bar)
    private val moreButton by bindView<FLChameleonImageView>(R.id.item_action_bar_more_button)
    /**
     * Set by bind. updateActionStates reads it for the hide-social-actions flag, and setCaption
     * reads it for the caption click target.
     */
    var section: Section? = null
    val attribution by bindView<ItemActionBarAttribution>(R.id.item_action_bar_attribution)
    private val captionView by bindView<FLTextView>(R.id.item_action_bar_caption)
    /**
     * The item that itemObserver is registered on. bind and detach use it to unregister.
     */
    var item: FeedItem? = null
    private var configService: ConfigService? = null
    /**
     * Set in bind. It decides whether itemObserver is added and removed on attach and detach, and
     * whether counts are refreshed.
     */
    private var hasSocialActivity: Boolean = false
    /**
     * Holds the last applied value, so setInverted can skip work when the value has not changed.
     */
    private var inverted: Boolean = false

    /** Hands the changes of the item to [onItemChanged] on the main thread. */
    private val mainThreadObserver by lazy { CommentaryObserver(this) }

    /**
     * Called back through mainThreadObserver. It ends in updateActionStates for the changed item.
     */
    fun onItemChanged(item: FeedItem) = itemObserver.onItemChanged(item)

    val showCommentBoxDecoration: Boolean = false
    val commentBoxDecorationView by bindView<CommentBoxDecorationView>(R.id.item_action_bar_comment_box)

    /**
     * A single instance is kept, so the same object is passed to both addObserver and
     * removeObserver.
     */
    private val itemObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) = mainThreadObserver.onCommentaryChanged(item)

        fun onItemChanged(item: FeedItem?) {
            item?.let {
                updateActionStates(it)
            }
        }

        fun onItemRemoved(item: FeedItem?) {}

    }

    /**
     * The layout must be inflated into this view before any bound child view is used.
     */
    init {
        LayoutInflater.from(getContext()).inflate(R.layout.item_action_bar, this)
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.rich_item_grey_selector)
    }

    /**
     * Copies counts and like status from the item's commentary. When section is null, the hide
     * flag passed to likeCount and shareCount is false.
     */
    private fun updateActionStates(item: FeedItem) {
        val coreActionStates = coreActionsBar.coreActionStates
        val commentary = item.getCommentary()
        coreActionStates.likeState.count = commentary.likeCount(section?.hidesSocialActions() == true)
        coreActionStates.likeState.isSelected = item.isLiked
        coreActionStates.commentState.count = commentary.commentCount()
        coreActionStates.flipState.count = commentary.shareCount(section?.hidesSocialActions() == true)
    }

    private fun applyTheme() {
        coreActionsBar.backgroundAlwaysDark = inverted
        applyInvertedTint(moreButton, inverted, false)
    }

    fun bind(section: Section, item: FeedItem, itemView: View) {
        // The observer was only registered when both conditions held, so the previous item is
        // unregistered under the same conditions.
        if (isAttachedToWindow && hasSocialActivity) {
            this.item?.removeObserver(itemObserver)
        }
        this.item = item
        this.section = section

        // Items with no social service name use the "flipboard" config service.
        val serviceID: String = item.socialServiceName() ?: "flipboard"
        configService = FlipboardManager.getInstance().getOrCreateConfigService(serviceID)

        // Like/comment/flip actions
        coreActionsBar.coreActionStates.apply {
            val accountServiceId = item.getAccountService() ?: "flipboard"
            // sourceType is read again by the more button to decide whether the "do not interest"
            // option is offered.
            sourceType = ServiceType.fromServiceId(accountServiceId)

            likeState.isEnabled = item.isLikeableByUser(FlipboardManager.getInstance().getUser())
            likeState.isVisible = !section.hidesSocialActions()
            // Pressed only for a likeable item whose service is "activity".
            likeState.isPressed = item.isLikeable && item.service == "activity"

            commentState.isEnabled = true

            flipState.isEnabled = item.getCanShareLink()
            flipState.isVisible = !section.hidesSocialActions()

            shareState.isEnabled = item.canShareUrl()
        }

        applyTheme()
        // This flag also controls whether the item observer is added on attach and removed on
        // detach. If bind runs while the view is already attached, the observer moves to the new
        // item here.
        hasSocialActivity = item.socialActivityId != null || item.service == "flipboard";
        // Initialize data for the first time
        if (hasSocialActivity) {
            // When the view is not yet attached, onAttachedToWindow adds the observer later.
            if (isAttachedToWindow) {
                item.addObserver(itemObserver)
            }
            // Sets the first counts without waiting for a commentary change.
            updateActionStates(item)
        }

        var captionItem: FeedItem? = null
        // Each attribution binder returns the item whose text becomes the caption. A null result
        // leaves no caption.
        if (item.hasItemActionBarAttribution()) {
            attribution.setVisibility(View.VISIBLE)
            captionItem = attribution.bindAttribution(section, item)

            // Don't show the caption if it's the same as the attributed version of the same item.
            if (item.isImage() && item.getTitle() == captionItem?.text) {
                captionItem = null
            }
        } else if (item.isStatus) {
            attribution.setVisibility(View.VISIBLE)
            captionItem = attribution.bindStatusAttribution(section, item)

            // Don't show the caption if it's the same as the attributed version of the same item.
            if (item === captionItem) {
                captionItem = null
            }
        } else {
            // INVISIBLE keeps the attribution's space in the layout, which GONE would not.
            attribution.setVisibility(View.INVISIBLE)
        }

        // caption is null when there is no caption item or it has no text. Section links that fail
        // conversion are dropped by mapNotNull before linkify colours the links and routes clicks
        // to openSectionLink.
        val caption =
            captionItem?.text?.let { text ->
                var links = captionItem?.sectionLinks?.mapNotNull { it.toValidSectionLink() }
                    text.linkify(
                        sectionLinks = links,
                        textColor = context.getColorCompat(R.color.link_blue),
                        sectionId = section.getSectionId(),
                        onSectionLinkClicked = { sectionLink: ValidSectionLink ->
                            FeedActionsHandler.openSectionLink(context, sectionLink, "layout")
                        },
                    )

            }

        setCaption(captionItem, caption)

        // The lambdas capture this bind's section, item and itemView. Each bind installs a new
        // handler.
        coreActionsBar.onCoreActionClick =
            FeedActionsHandler.createActionHandler(
                provideContext = { createSectionArgs(section) },
                provideLikeInfo = { createShareArgs(item, itemView) },
                provideCommentInfo = { createStatusArgs(item) },
                provideFlipInfo = { createTopicArgs(item) },
                provideShareInfo = { createItemArgs(item) },
                provideExternalRepostInfo = { createServiceArgs(item) },
                provideMastodonBoostInfo = { createFeedItemArgs(item) },
            )

        moreButton.setOnClickListener { view ->
            val activity = getFlipboardActivity()

            // True only for EXTERNAL or MASTODON source types.
            val showDoNotInterest =
                coreActionsBar.coreActionStates.sourceType == ServiceType.EXTERNAL ||
                        coreActionsBar.coreActionStates.sourceType == ServiceType.MASTODON

            FeedActionsHandler.openFeedSection(
                SectionNavParams(activity, section, "layout"),
                ActionBarAnchor.ItemActionBarAnchor(item, view, showDoNotInterest = showDoNotInterest),
            )
        }

    }

    /**
     * Small builders that turn the bound section or item into the argument objects expected by
     * each action in createActionHandler.
     */
    private fun createSectionArgs(section: Section?): SectionNavParams =
        SectionNavParams(
            flipboardActivity = getFlipboardActivity(),
            section = section,
            navFrom = "layout",
        )

    private fun createShareArgs(
        item: FeedItem,
        itemView: View,
    ): FeedItemViewHolder =
        FeedItemViewHolder.FeedItemHolder(
            item,
            itemView = itemView,
        )

    private fun createStatusArgs(item: FeedItem) =
        CommentsDisplayOptions.CommentsDisplayItemOptions(
            item,
            item.isStatus,
        )

    private fun createTopicArgs(item: FeedItem): ItemInfo =
        ItemInfo(
            item = item,
            topicName = item.topicName,
        )

    private fun createItemArgs(item: FeedItem) =
        CoreActionSource.ItemSource(item)

    private fun createServiceArgs(item: FeedItem) =
        ItemInfo(
            item = item,
            externalServiceId = item.service,
            topicName = item.topicName,
        )

    private fun createFeedItemArgs(item: FeedItem): FeedItemContainer =
        FeedItemContainer(item = item)

    /** Sets the caption below the action bar with the given text. Pass null to have no caption. */
    fun setCaption(originalItem: FeedItem?, text: CharSequence?) {
        // Retweet text is never shown, yet the decoration and click listener below still follow
        // the text argument.
        if (originalItem?.isRetweetText == true) {
            captionView.setText(null)
        } else {
            captionView.setText(text)
        }
        setShowCommentBoxDecoration(text != null)
        // Copying section into a local lets it be smart-cast, and the listener keeps the section
        // in effect at this call.
        val currentSection = section

        // The listener is cleared in the else branch, so a reused view does not keep a click
        // target from an earlier item.
        if (originalItem != null && currentSection != null && text != null) {
            captionView.setOnClickListener { view ->
                FeedActionsHandler.handleComment(
                    SectionNavParams(getFlipboardActivity(), currentSection, "layout_item"),
                    CommentsDisplayOptions.CommentsDisplayItemOptions(
                        originalItem,
                        true,
                    )
                )
            }

        } else {
            captionView.setOnClickListener(null)
        }
    }

    /**
     * Changes made while the view was detached were not observed, so the counts are refreshed on
     * attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (hasSocialActivity && item != null) {
            item?.let {
                it.addObserver(itemObserver)
                updateActionStates(it)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (hasSocialActivity && item != null) {
            item?.removeObserver(itemObserver)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        // The caption needs more than 300dp of height and non-empty text. For example, at density
        // 2 the limit is 600px, so a 500px height hides it. This overrides the decoration
        // visibility that setCaption set.
        val showCaption = h > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics) && captionView.text.length > 0
        captionView.setVisibility(if (showCaption) View.VISIBLE else View.GONE)
        setShowCommentBoxDecoration(showCaption)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setInverted(inverted: Boolean) {
        // Only an actual change re-tints the bar, the attribution, the caption and the decoration.
        if (inverted != this.inverted) {
            this.inverted = inverted
            applyTheme()
            val context = getContext()
            // Inverted uses plain white text; otherwise the theme's textPrimary attribute is used.
            val primaryColor = if (inverted) context.getColorCompat(R.color.white) else context.getColorCompatFromAttribute(R.attr.textPrimary)
            attribution.setInverted(this.inverted)
            captionView.setTextColor(primaryColor)
            captionView.setInverted(inverted)
            commentBoxDecorationView.inverted = inverted
        }
    }

    fun setShowCommentBoxDecoration(show: Boolean) {
        commentBoxDecorationView.visibility = if (show) View.VISIBLE else View.GONE
    }
}
