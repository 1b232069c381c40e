/*
 * Lays out a home carousel package as a cover card: the first summary fills the large main slot,
 * and the second and third fill the small left and right slots through an inner holder. Click
 * listeners are wired once at construction and read the item fields only when tapped, so bind must
 * run before any tap. The logo and section actions button are set up once in init, from the parent
 * section when one is given. While the card is attached to a window it listens to the user comms
 * item stream and may anchor a personalize tip to the actions button.
 */
package app.ui.packages

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.prefs.ViewUtils
import ads2.ActionHandler
import ads2.UserCommsManager
import observers.EmptyConsumer
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.disposables.Disposable
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/*
 * Home carousel cover: a main item with a publisher avatar and overflow icon, plus a left and a right small item.
 */
class HomeCarouselCoverViewHolder(
    parent: ViewGroup,
    parentSection: Section?,
    section: Section,
    private val actionHandler: ActionHandler
) : PackageViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.package_item_home_carousel_cover,
        parent,
        false
    )
) {
    private val logoView: View = itemView.findViewById(R.id.package_item_home_carousel_cover_logo)
    private val sectionActionsView: ImageView = itemView.findViewById(R.id.package_item_home_carousel_cover_section_actions)
    private val mainItemView: View = itemView.findViewById(R.id.package_item_home_carousel_cover_main_item)
    private val mainImageView: FLMediaView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_image)
    private val videoIconView: View = itemView.findViewById(R.id.package_item_home_carousel_cover_main_video_icon)
    private val playbackDurationView: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_playback_duration)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_title)
    private val publisherAvatarView: FLMediaView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_publisher_avatar)
    private val publisherNameView: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_publisher_name)
    private val overflowView: View = itemView.findViewById(R.id.package_item_home_carousel_cover_main_overflow)
    private val paywallIndicatorView: PaywallIndicatorView =
        itemView.findViewById(R.id.package_item_home_carousel_cover_paywall_indicator)
    private val storyboardDetailContainer: View =
        itemView.findViewById(R.id.package_item_home_carousel_cover_main_storyboard_detail_container)
    /**
     * The lookup is scoped to the storyboard container because the small items use the same
     * type-label ID, so a lookup from itemView could find the wrong one.
     */
    private val itemTypeView: TextView =
        storyboardDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)
    private val curatedByView: View =
        itemView.findViewById(R.id.package_item_home_carousel_cover_main_curated_by)
    /**
     * Both small slots share one holder class. Each holder keeps its own summary and listeners for
     * as long as this cover exists.
     */
    private val leftItemHolder: SmallItemViewHolder = SmallItemViewHolder(itemView.findViewById(R.id.package_item_home_carousel_cover_left_item))
    private val rightItemHolder: SmallItemViewHolder = SmallItemViewHolder(itemView.findViewById(R.id.package_item_home_carousel_cover_right_item))

    /**
     * Set by bind and read by the main, avatar and overflow click listeners. A tap before the
     * first bind would throw, because the property is still uninitialized.
     */
    private lateinit var mainItem: FeedItemSummary

    init {
        // A carousel nested in a parent feed takes its logo and actions settings from that parent
        // rather than from its own section.
        val displaySection = parentSection ?: section
        logoView.setVisibility(if (displaySection.isForYouFeed()) View.VISIBLE else View.GONE)
        // The actions button appears if any one of these holds: the section has actions, it is a
        // dynamic feed, or the user follows it.
        if (displaySection.hasActions() || displaySection.getMeta().dynamicFeed || FlipboardManager.getInstance().user.isFollowing(
                displaySection
            )
        ) {
            sectionActionsView.setVisibility(View.VISIBLE)
            // Sections the user can shape get the personalize icon on a translucent square, and
            // others get a plain caret.
            if (displaySection.isForYouFeed() || displaySection.isPersonalizable() || (displaySection.isCustomizable() && !displaySection.isReadOnly())) {
                sectionActionsView.setImageResource(R.drawable.ic_personalize)
                sectionActionsView.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
            } else {
                sectionActionsView.setImageResource(R.drawable.ic_caret)
            }
            // Passes the tapped view and the fixed label "home_carousel" to the handler.
            sectionActionsView.setOnClickListener { v ->
                actionHandler.showOverflowMenu(
                    v,
                    "home_carousel"
                )
            }
        } else {
            // Hide if user can't perform any actions
            sectionActionsView.setVisibility(View.GONE)
        }
        mainItemView.setOnClickListener(View.OnClickListener {
            actionHandler.openItem(
                mainItem.item,
                itemView,
                "layout"
            )
        })
        // The avatar tap does nothing when the main item has no section link.
        publisherAvatarView.setOnClickListener(View.OnClickListener {
            val sectionLink = mainItem.sectionLink
            if (sectionLink != null) {
                actionHandler.openSubsection(sectionLink)
            }
        })
        overflowView.setOnClickListener(View.OnClickListener { v ->
            actionHandler.openOverflowMenu(
                mainItem.item.legacyItem,
                v,
                true,
                true,
                true
            )
        })
        paywallIndicatorView.setOverlay(true)
        // Every value on the item subject goes through PersonalizeTipListener. The empty
        // subscriber only keeps the stream running while the holder's view is attached to a window,
        // so tip handling happens entirely in doOnNext.
        val tipEvents = UserCommsManager.itemSubjectPublic.asObservable().doOnNext(PersonalizeTipListener(parent, this, displaySection))
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Belongs to this listener, so each cover holds at most one live subscription at a
            // time.
            private var subscription: Disposable? = null

            override fun onViewAttachedToWindow(v: View) {
                // Disposing before subscribing again means a second attach without a detach in
                // between cannot leave two subscriptions, each of which would show the tip.
                subscription?.dispose()
                subscription = tipEvents.subscribeWith(EmptyConsumer())
            }

            override fun onViewDetachedFromWindow(v: View) {
                subscription?.dispose()
                // Clearing the field makes a later detach or attach a harmless no-op on the old
                // subscription.
                subscription = null
            }
        })
    }

    /**
     * Casts to HomeCarouselItem and reads indexes 0, 1 and 2. A different package type throws
     * ClassCastException, fewer than three summaries throws an index error, and any summaries past
     * the third are ignored.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        val carouselPackageItem: HomeCarouselItem = packageItem as HomeCarouselItem
        mainItem = carouselPackageItem.carouselItems.get(0)
        val leftItem = carouselPackageItem.carouselItems.get(1)
        val rightItem = carouselPackageItem.carouselItems.get(2)
        val context = itemView.context
        ImageLoader.create(context).load(mainItem.image)
                .into(mainImageView)
        videoIconView.setVisibility(if (mainItem.isVideo) View.VISIBLE else View.GONE)
        ViewUtils.setTextOrGone(playbackDurationView, mainItem.durationText)
        ViewUtils.setTextOrGone(titleView, mainItem.subtitle)
        // Picks the avatar source. A flagged item uses its author image, and an unflagged one uses
        // its section link's image. An unflagged item with no link ends up with null and hides the
        // avatar.
        var publisherAvatar: ValidImage? = null
        if (mainItem.isFlagged) {
            publisherAvatar = mainItem.authorImage
        } else if (mainItem.sectionLink != null) {
            publisherAvatar = mainItem.sectionLink?.image
        }
        if (publisherAvatar != null) {
            publisherAvatarView.setVisibility(View.VISIBLE)
            ImageLoader.create(context).load(publisherAvatar)
                    .placeholderRes(R.drawable.avatar_default).noBorder().into(publisherAvatarView)
        } else {
            publisherAvatarView.setVisibility(View.GONE)
        }
        publisherNameView.setText(mainItem.attribution)
        // A resource id of 0 means no drawable at that position. A high-priority, unverified item
        // gets (ic_redbolt, 0, 0, 0): a bolt before the name and nothing after it.
        val startDrawable: Int
        startDrawable = if (mainItem.isHighPriority) R.drawable.ic_redbolt else 0
        val endDrawable: Int
        endDrawable = if (mainItem.item.legacyItem.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            startDrawable,
            0,
            endDrawable,
            0
        )
        leftItemHolder.bind(leftItem)
        rightItemHolder.bind(rightItem)
        // The main slot passes no storyboard image view, because its large image is already loaded
        // above.
        updateDetailVisibility(
            mainItem, storyboardDetailContainer, curatedByView, null, itemTypeView,
            paywallIndicatorView
        )
    }

    /**
     * Declared inner so it can reach actionHandler and the outer updateDetailVisibility.
     */
    private inner class SmallItemViewHolder(private val itemView: View) {
        private val imageView: FLMediaView = itemView.findViewById(R.id.package_item_home_carousel_small_item_image)
        private val videoIconView: View = itemView.findViewById(R.id.package_item_home_carousel_small_item_video_icon)
        private val playbackDurationView: TextView = itemView.findViewById(R.id.package_item_home_carousel_small_item_playback_duration)
        private val titleView: TextView = itemView.findViewById(R.id.package_item_home_carousel_small_item_title)
        private val publisherNameView: TextView = itemView.findViewById(R.id.package_item_home_carousel_small_item_publisher_name)
        private val overflowView: View = itemView.findViewById(R.id.package_item_home_carousel_small_item_overflow)
        private val curatedByView: View = itemView.findViewById(R.id.package_item_home_carousel_small_item_curated_by)
        private val paywallIndicatorView: PaywallIndicatorView = itemView.findViewById(R.id.package_item_home_carousel_small_item_paywall_indicator)
        private val itemTypeDetailView: View =
            itemView.findViewById(R.id.package_item_home_carousel_small_item_item_type_detail)
        private val itemTypeView: TextView =
            itemTypeDetailView.findViewById(R.id.package_franchise_carousel_item_type)
        private val storyboardImageView: FLMediaView =
            itemView.findViewById(R.id.package_item_home_carousel_small_item_storyboard_image)
        /**
         * Set by bind and read by this slot's click listeners.
         */
        private lateinit var item: FeedItemSummary

        init {
            itemView.setOnClickListener(View.OnClickListener { v ->
                actionHandler.openItem(
                    item.item, v,
                    "layout"
                )
            })
            overflowView.setOnClickListener(View.OnClickListener { v ->
                actionHandler.openOverflowMenu(
                    item.item.legacyItem, v, true, true, true
                )
            })
            // Switches the paywall badge to its small variant to fit the small slot.
            paywallIndicatorView.useSmallVariant = true
        }

        fun bind(item: FeedItemSummary) {
            this.item = item
            val context = itemView.context
            titleView.setText(item.subtitle)

            // Hide image if the summary doesn't have one
            if (item.image != null && !item.isFlagged) {
                imageView.setVisibility(View.VISIBLE)
                videoIconView.setVisibility(if (item.isVideo) View.VISIBLE else View.GONE)
                ViewUtils.setTextOrGone(playbackDurationView, item.durationText)
                titleView.setMaxLines(3)
                ImageLoader.create(context).load(item.image).into(imageView)
            } else {
                imageView.setVisibility(View.GONE)
                videoIconView.setVisibility(View.GONE)
                playbackDurationView.setVisibility(View.GONE)
                titleView.setMaxLines(6)
            }
            // Both branches set every style and colour because holders are reused. Each explicit
            // colour comes after its text appearance so that a colour set by the style cannot
            // replace it.
            if (item.isFlagged) {
                TextViewCompat.setTextAppearance(titleView, R.style.Flipboard_Content_StoryHeading_Small)
                titleView.setTextColor(Color.WHITE)
                TextViewCompat.setTextAppearance(publisherNameView, R.style.Flipboard_UI_Body_XSmall_Standard)
                publisherNameView.setTextColor(Color.WHITE)
            } else {
                TextViewCompat.setTextAppearance(titleView, R.style.Flipboard_Content_StoryHeading_XSmall)
                titleView.setTextColor(ViewUtils.getThemeColor(context, R.attr.textPrimary))
                TextViewCompat.setTextAppearance(
                    publisherNameView,
                    R.style.Flipboard_UI_Body_Small_Standard
                )
                publisherNameView.setTextColor(ViewUtils.getThemeColor(context, R.attr.textPrimary))
            }

            publisherNameView.setText(item.attribution)
            val startDrawable: Int
            startDrawable = if (item.isHighPriority) R.drawable.ic_redbolt else 0
            val endDrawable: Int
            // Same badge rule as the main slot: a bolt at the start for high priority and a
            // checkmark at the end when a verified type is present.
            endDrawable = if (item.item.legacyItem.verifiedType != null) R.drawable.ic_verified_checkmark else 0
            publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                startDrawable,
                0,
                endDrawable,
                0
            )
            updateDetailVisibility(
                item, itemTypeDetailView, curatedByView, storyboardImageView, itemTypeView,
                paywallIndicatorView
            )
        }
    }

    /**
     * Switches a slot between flagged details and the paywall badge. The main and small slots
     * share this method, and only the small slots pass a storyboard image view.
     */
    fun updateDetailVisibility(
        item: FeedItemSummary,
        detailView: View,
        curatedByView: View,
        storyboardImageView: FLMediaView?,
        indicatorTextView: TextView,
        paywallIndicatorView: View
    ) {
        val context: Context = detailView.context
        // Flagged: the detail view shows the packages label, the curated-by view is shown, the
        // paywall badge is hidden, and any storyboard image view gets the item image. Otherwise
        // the paywall badge follows hasPaywall, and the details, curated-by and storyboard image
        // are hidden.
        if (item.isFlagged) {
            detailView.setVisibility(View.VISIBLE)
            paywallIndicatorView.setVisibility(View.GONE)
            // Loaded from resources on each bind, so the label follows the current context's
            // locale.
            indicatorTextView.setText(context.getText(R.string.profile_metric_packages_singular))
            curatedByView.setVisibility(View.VISIBLE)
            if (storyboardImageView != null) {
                storyboardImageView.setVisibility(View.VISIBLE)
                ImageLoader.create(context).load(item.image).into(storyboardImageView)
            }
        } else {
            if (storyboardImageView != null) {
                storyboardImageView.setVisibility(View.GONE)
            }
            paywallIndicatorView.setVisibility(if (item.item.hasPaywall) View.VISIBLE else View.GONE)
            detailView.setVisibility(View.GONE)
            curatedByView.setVisibility(View.GONE)
        }
    }

    /**
     * Receives every string key emitted on the item stream while the cover is attached.
     */
    private class PersonalizeTipListener(
        private val parent: ViewGroup,
        private val coverViewHolder: HomeCarouselCoverViewHolder,
        private val section: Section
    ) : Consumer<String> {
        /**
         * Only "topic_added_personalize_tip" has an effect: it shows the personalize tip anchored
         * to this cover's actions button, for the section chosen in init. Any other key is
         * ignored.
         */
        private fun onTipEvent(tipEventKey: String) {
            when (tipEventKey) {
                "topic_added_personalize_tip" -> UserCommsManager.showPersonalizeForYouTip(
                    parent.context,
                    coverViewHolder.sectionActionsView, section
                )
            }
        }

        /**
         * Delegates to onTipEvent, so the key check lives in one place.
         */
        override fun accept(o: String) {
            onTipEvent(o)
        }
    }
}
