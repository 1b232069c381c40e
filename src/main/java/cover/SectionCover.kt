/*
 * Draws the cover at the top of a section feed: background image, title, description, author line,
 * contributor face pile, follow, flip, subscribe and overflow buttons, and a like, comment and
 * share bar. bind stores the section and the item to show, fills the views and wires every click
 * to a handler built around that section. showInvite fills the same views from a pending Invite
 * instead. Once attached, the view recomputes contributors from section change events and
 * refreshes counts when the item's commentary changes. The subscribe state lives in section.meta,
 * written by applySubscribedIcon on clicks and from a status stream. The contributor listener
 * needs bind to run before attach.
 */
package cover

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.flipboard.flip.ItemFlipPresenter
import dagger.hilt.android.EntryPointAccessors
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import app.prefs.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.CommentsDisplayOptions
import flipboard.gui.section.CoreActionSource
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedActionInfo
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FeedItemViewHolder
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.SocialAction
import flipboard.gui.section.acceptInvite
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.showInvalidInviteFailure
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ConfigSettingHolder.getConfigSetting
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.WebActions
import invites.InviteService
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ads.reporting.MagazineHelper
import ads2.ActivityNavigator
import ads2.getFlipboardActivity
import observers.EmptyConsumer as ObserverAdapter
import reactive.bind
import app.settings.FeatureSettingsFragment
import subscription.SubscribeStatusSource
import tools.CollectionUtil
import text.ColorUtils.screenWidth
import ads.reporting.UsageEventFactory

/**
 * Serves as a FeedItemView so a feed list can host it; isCollapsible and setTopOffset both return
 * false, so the cover never collapses and ignores offsets.
 */
class SectionCover(context: Context) : ConstraintLayout(context), FeedItemView {

    // Views
    private val backgroundImageView: FLMediaView by bindView(this,R.id.section_cover_background_image)
    private val titleTextView: TextView by bindView(this,R.id.section_cover_title)
    private val subtitleTextView: TextView by bindView(this,R.id.section_cover_subtitle)
    private val authorTextView: TextView by bindView(this,R.id.section_cover_author)
    private val contributorAvatars: OverlappingFacePileView by bindView(this,R.id.section_cover_contributor_avatars)
    private val inviteButton: View by bindView(this,R.id.section_cover_invite_contributors)
    private val actionButtonOverflow: View by bindView(this,R.id.section_cover_overflow)
    private val actionButtonCreateFlip: View by bindView(this,R.id.section_cover_action_create_flip)
    private val actionButtonFollow: FollowButton by bindView(this,R.id.section_cover_action_follow)
    private val actionButtonSubscribe: ImageView by bindView(this,R.id.section_cover_action_subscribe)
    private val coreActionsBar: CoreActionsBar by bindView(this,R.id.section_cover_core_actions)
    private val infoTextView: TextView by bindView(this,R.id.section_cover_info)
    private val metricBar: MetricBar by bindView(this,R.id.section_cover_metric_bar)
    private val backButton: View by bindView(this,R.id.section_cover_back)
    private val privacyIcon: View by bindView(this,R.id.section_cover_privacy_icon)
    private val acceptInviteButton: View by bindView(this,R.id.section_cover_action_accept_invite)

    // State
    private var section: Section? = null
    /**
     * The item passed to bind, or the section's latest item when that is null; getItem returns it
     * and the commentary observer is registered on it.
     */
    private var item: FeedItem? = null
    /**
     * Set by applyContributors and read by openMagazineProfile to choose between the section
     * itself and a profile link; stays 0 until the first contributor list arrives.
     */
    private var contributorCount: Int = 0
    /**
     * Kept so that a later bind can cancel the running status collector before starting a new one.
     */
    private var subscribeStatusJob: Job? = null

    init {
        // The bound view properties below find their children in this layout, so it is inflated
        // before any of them is touched.
        inflate(context, R.layout.section_cover, this)

        inviteButton.setOnClickListener { onInviteButtonClick(it) }
        metricBar.setUnselectedTextColor(ViewUtils.getColor(context, R.color.white))
        // The activity is looked up on each click rather than captured here.
        backButton.setOnClickListener { onBackButtonClick(getFlipboardActivity()) }
        coreActionsBar.backgroundAlwaysDark = true

        // Resize contributor avatars
        contributorAvatars.avatarSize = (
            resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
        )
    }

    /**
     * Registered on the current item while attached; each commentary change re-applies like state
     * and counts through refreshCommentary.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            refreshCommentary(item)
        }
    }

    /**
     * Display pending invite.
     */
    fun showInvite(section: Section, invite: Invite) {
        // Stored so updateAcceptInvite can attach an accept listener for this section.
        this.section = section
        loadCoverImage(findViewById(R.id.section_cover_background_image), invite.image, section)
        findViewById<View>(R.id.section_cover_privacy_icon).visibility = VISIBLE
        findViewById<TextView>(R.id.section_cover_title).text = invite.title ?: ""
        findViewById<TextView>(R.id.section_cover_subtitle).text = invite.description ?: ""
        findViewById<TextView>(R.id.section_cover_author).text = invite.authorDisplayName ?: ""
        findViewById<View>(R.id.section_cover_action_follow).visibility = GONE
        // INVISIBLE keeps the overflow button's space in the layout, while GONE views give theirs
        // up.
        findViewById<View>(R.id.section_cover_overflow).visibility = INVISIBLE
        findViewById<View>(R.id.section_cover_contributor_avatars).visibility = GONE
        findViewById<View>(R.id.section_cover_invite_contributors).visibility = GONE
        findViewById<View>(R.id.section_cover_metric_bar).visibility = GONE
        findViewById<View>(R.id.section_cover_info).visibility = GONE
        // Shows the accept button for a usable invite and reports an invalid one.
        updateAcceptInvite(section.feedId, invite)
    }

    override fun isCollapsible(): Boolean = false

    override fun setTopOffset(offset: Int): Boolean = false

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null section leaves the view as it was, including any earlier section and item.
        if (section == null) return
        this.section = section
        // With item null and a section whose latest item is L, L is shown and later handed to the
        // core action handlers.
        val displayItem = item ?: section.latestItem
        this.item = displayItem

        privacyIcon.visibility = if (section.isPrivate) VISIBLE else GONE

        if (displayItem != null) {
            setBackgroundImageView(displayItem)
            titleTextView.text = displayItem.title
            ViewUtils.setText(subtitleTextView, displayItem.description)

            coreActionsBar.coreActionStates.run {
                like.enabled = displayItem.isLikeableByUser(FlipboardManager.instance.user)
                comment.enabled = displayItem.canReply
                // Sharing is turned off for private sections even when the link can be shared,
                // while external reposting checks only the link.
                share.enabled = displayItem.canShareLink && !section.isPrivate
                externalRepost.enabled = displayItem.canShareLink
            }
            refreshCommentary(displayItem)
        }

        // Both the face pile and the author line open contributors through openMagazineProfile.
        contributorAvatars.setOnClickListener(openContributors(section))
        authorTextView.setOnClickListener(openContributors(section))
        actionButtonOverflow.setOnClickListener(onOverflowClick(section))

        actionButtonCreateFlip.visibility =
            if (section.canFlip(FlipboardManager.instance.user)) VISIBLE else GONE
        // The listener is set even when the button is hidden.
        actionButtonCreateFlip.setOnClickListener(onFlipButtonClick(section, this))

        actionButtonFollow.visibility =
            if (section.canFollow(FlipboardManager.instance.user)) VISIBLE else GONE
        actionButtonFollow.run {
            setInverted(ViewUtils.isDarkMode(actionButtonFollow.context))
            setSection(section)
            setFeedId(section.feedId)
            // Tags follow actions from this button with the magazine_cover source.
            from = "magazine_cover"
        }

        // The subscribe bell needs both the feature setting and the user's permission. Each bind
        // restarts the status listener.
        if (FeatureSettingsFragment.isVenetiaSubscriptionsEnabled() && section.canSubscribe(FlipboardManager.instance.user)) {
            actionButtonSubscribe.setOnClickListener(onBellClick(section, this))
            // Called again on every bind, so the collector always reads the feed id of the section
            // bound last.
            initializeSubscribeStatusListener()
            actionButtonSubscribe.visibility = VISIBLE
        } else {
            actionButtonSubscribe.visibility = GONE
        }

        // Captures displayItem, which may be null; the handler then skips the actions that need an
        // item.
        coreActionsBar.onCoreActionClick = onCoreActionClick(section, displayItem)

        // Check for an invite associated with this item.
        val invite = InviteService.getInstance().getInvite(item?.sectionID)
        updateAcceptInvite(item?.sectionID, invite)
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only runs when bind has already stored both section and item. Global Changed events for
        // this section become contributor lists, repeats are dropped, and the rest are applied on
        // the main thread; bind(this) ties the subscription to this view. The refresh is requested
        // only after the subscription exists, so a Changed event it produces reaches the listener.
        val sectionRef = section
        if (sectionRef != null && item != null) {
            Section.events.events()
                .filter { sectionEvent ->
                    sectionEvent is Section.GlobalEvent.Changed && sectionEvent.section.isSameSection(sectionRef)
                }
                .bind(this)
                .map { sectionEvent ->
                    AttributionTextFormatter.contributorsFor(sectionEvent.section, item)
                }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { contributors -> applyContributors(contributors) }
                .subscribe(ObserverAdapter())
            sectionRef.refresh()
        }
        // Registered even when no contributor listener was set up above.
        item?.addObserver(commentaryObserver)
    }

    override fun onDetachedFromWindow() {
        // Removed before super so the item stops calling back into a detached view.
        item?.removeObserver(commentaryObserver)
        super.onDetachedFromWindow()
    }

    private fun openContributors(section: Section) = OnClickListener {
        openMagazineProfile(section)
    }

    private fun onFlipButtonClick(section: Section, view: View) = OnClickListener {
        // The usage event is submitted before the compose screen starts.
        UsageEventFactory.createSectionEvent(section, null, "magazine_cover").submit()
        val intent = ItemFlipPresenter.newComposeIntent(view.context, section, "magazine_cover")
        view.context.startActivity(intent)
    }

    private fun onBellClick(section: Section, view: View) = OnClickListener {
        // The state is read from section.meta, which applySubscribedIcon keeps in step with the
        // icon. The change is shown at once: if the bell is off, the icon turns filled and meta
        // becomes true before the request; if the request fails, showSubscribeResult puts both
        // back to false.
        val isBellOn = section.meta.magazineBellNotificationsEnabled
        applySubscribedIcon(!isBellOn)
        // Runs in the activity's lifecycleScope, so the request lasts until that scope ends rather
        // than this view's detach.
        getFlipboardActivity().lifecycleScope.launch {
            val subscribeStatusSource = EntryPointAccessors.fromApplication(
                view.context.applicationContext,
                SubscriptionProvider::class.java
            ).source()
            val succeeded = subscribeStatusSource.setSubscribed(!isBellOn, listOf(section.feedId))
            // The dialog or toast must be shown on the main thread.
            withContext(Dispatchers.Main) {
                showSubscribeResult(succeeded, isBellOn)
            }
        }
    }

    private fun onOverflowClick(section: Section) = OnClickListener {
        MagazineHelper.openSectionMenu(
            getFlipboardActivity(),
            section,
            false,
            UsageEvent.MethodEventData.overflow_menu,
            "magazine_cover"
        )
    }

    /**
     * Returns the callback for the core actions bar; added and active come from the bar and only
     * added is used.
     */
    private fun onCoreActionClick(section: Section, item: FeedItem?): (SocialAction, Boolean, Boolean) -> Unit = { action : SocialAction, added : Boolean, active : Boolean ->
        val displayActionsSource = "magazine_cover"
        val launcher = SectionNavParams(getFlipboardActivity(), section, displayActionsSource)
        when (action) {
            // An added like posts a like through postLike; otherwise likeItem handles the toggle.
            // With no item nothing happens.
            SocialAction.LIKE -> if (item != null) {
                if (added) {
                    FeedActionsHandler.postLike(launcher, CommentsDisplayOptions.CommentsDisplayItemOptions(item))
                } else {
                    FeedActionsHandler.likeItem(launcher, FeedItemViewHolder.FeedItemHolder(item, itemView = this))
                }
            }
            SocialAction.COMMENT -> if (item != null) {
                FeedActionsHandler.handleComment(launcher, CommentsDisplayOptions.CommentsDisplayItemOptions(item))
            }
            SocialAction.FLIP -> if (added) {
                if (item != null) {
                    FeedActionsHandler.postComment(launcher, CommentsDisplayOptions.CommentsDisplayItemOptions(item))
                }
            } else {
                FeedActionsHandler.openInfo(launcher, FeedActionInfo.SectionInfo(section))
            }
            SocialAction.SHARE -> FeedActionsHandler.share2(launcher, CoreActionSource.SectionSource(section))
            // These actions do nothing on the cover.
            SocialAction.EXTERNAL_REPOST, SocialAction.MASTODON_BOOST -> { /* no-op */ }
        }
    }

    private fun refreshCommentary(item: FeedItem) {
        val actionStates = coreActionsBar.coreActionStates
        actionStates.like.isSelected = item.isLiked
        // Counts come from the item's commentary on every call, so a commentary change updates
        // them.
        actionStates.like.count = item.commentary.likeCount()
        actionStates.comment.count = item.commentary.commentCount()
        actionStates.share.count = item.commentary.shareCount()

        val profileMetrics = item.commentary.profileMetrics
        // Metrics are shown only when the commentary carries profile metrics.
        if (profileMetrics != null) showMetrics(profileMetrics)
    }

    private fun showMetrics(successMetrics: List<Metric>) {
        // At most four metrics: six give the first four, two give both, an empty list gives none.
        val metricCount = min(4, successMetrics.size)
        val metricsToAdd = successMetrics.subList(0, metricCount)
        metricBar.addMetrics(metricsToAdd) { false }
    }

    /**
     * isBellOn is the state from before the click. On success a dialog confirms the change,
     * unsubscribe when it was on and subscribe when it was off; on failure the icon and meta go
     * back to isBellOn and a generic error toast appears.
     */
    private fun showSubscribeResult(succeeded: Boolean, isBellOn: Boolean) {
        if (succeeded) {
            val message = resources.getString(
                if (isBellOn) R.string.magazine_unsubscribe_success else R.string.magazine_subscribe_success
            )
            AlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(resources.getString(R.string.ok_button), null)
                .show()
        } else {
            applySubscribedIcon(isBellOn)
            ViewUtils.showToast(context, R.string.something_wrong_error_message)
        }
    }

    private fun applyContributors(contributors: List<ContributorInfo>) {
        // With more than one contributor the line is fitted to the screen; with one or none a
        // single name is shown.
        if (contributors.size > 1) {
            val margins = resources.getDimensionPixelSize(R.dimen.container_margin) * 2
            // Hidden while candidate texts are tried, so only the chosen one is seen.
            authorTextView.visibility = INVISIBLE

            // Determine how many authors can fit within the available width
            for (i in 3 downTo 1) {
                authorTextView.text = AttributionTextFormatter.formatAuthors(contributors.map { it.name }, i)
                // UNSPECIFIED specs measure the text's natural width without wrapping.
                authorTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                if (authorTextView.measuredWidth + margins < screenWidth()) break
            }
            authorTextView.visibility = VISIBLE
        } else {
            ViewUtils.setText(authorTextView, AttributionTextFormatter.formatAuthors(contributors.map { it.name }, 1))
        }

        // Only magazines allow inviting. && binds tighter than ||, so a member who is a
        // contributor can always invite, and otherwise the magazine target must be one of the
        // user's contributor magazines and the magazine must let contributors invite others. With
        // no section the result is false.
        val canInvite = section?.let { sec ->
            if (sec.isMagazine) {
                val target = sec.meta.magazineTarget
                val isContributorTarget = target != null && FlipboardManager.instance.user.isContributorMagazine(target)
                isContributorTarget && sec.meta.magazineContributorsCanInviteOthers ||
                        sec.isContributor(FlipboardManager.instance.user)
            } else false
        } ?: false

        inviteButton.visibility = if (canInvite) VISIBLE else GONE

        // The full count is kept, not the number of faces shown.
        contributorCount = contributors.size
        contributorAvatars.visibility = VISIBLE
        contributorAvatars.setFacePileList(
            contributors.map { contributor ->
                val avatarUrl = contributor.image?.smallestUrl
                OverlappingFacePileView.Face(contributor.name.orEmpty(), avatarUrl)
            }.take(5)
        )
    }


    private fun initializeSubscribeStatusListener() {
        // The source comes from an entry point on the application context, as in onBellClick.
        val subscribeStatusSource = EntryPointAccessors.fromApplication(
            context.applicationContext,
            SubscriptionProvider::class.java
        ).source()

        // refresh() completes before collecting starts. The collector runs for as long as the
        // activity's lifecycleScope, and each call cancels the previous one. The feed id is read from
        // section at every emission, so it follows the section bound most recently.
        subscribeStatusJob?.cancel()
        subscribeStatusJob = getFlipboardActivity().lifecycleScope.launch {
            subscribeStatusSource.refresh()
            withContext(Dispatchers.Main) {
                subscribeStatusSource.subscriptions()
                    .map { feedIds -> feedIds.firstOrNull { it == section?.feedId } != null }
                    .collectLatest { isOn -> applySubscribedIcon(isOn) }
            }
        }
    }

    private fun shareSection() {
        val sr = section
        val activity = context as FlipboardActivity
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        val title = sr?.title
        // Sharing needs the section, the account returned by getAccount and a section title; if
        // any is missing a generic share error toast is shown instead.
        if (sr != null && account != null && title != null) {
            MagazineHelper.findSmartMagazine(sr.feedId)
                .flatMap { optionalMatchedSmartMagazine ->
                    val remoteId = optionalMatchedSmartMagazine.value?.rootTopic?.remoteid
                    FlipboardManager.instance.configProvider.shortenSection2(
                        activity,
                        sr.feedId,
                        sr.title, sr.feedUrl, true,
                        remoteId
                    )
                }
                .doOnNext { (first, second) ->
                    WebActions.openShareDialog(
                        activity,
                        account.name,
                        title,
                        first,
                        second,
                        sr.feedId,
                        sr.sectionTopic,
                        "magazine_cover"
                    )
                }
                .bind(this)
                .subscribe(ObserverAdapter())

        } else {
            ViewUtils.showToast(activity, R.string.share_error_generic)
        }
    }

    private fun openMagazineProfile(section: Section) {
        // With more than one contributor the section itself opens, but only when its contributor
        // list is non-empty. Otherwise the profile link opens if there is one; with neither, the
        // click does nothing.
        if (contributorCount > 1) {
            val contributors = section.contributors
            if (contributors != null && CollectionUtil.nullIfEmpty(contributors) != null) {
                ActivityNavigator.openSection(context, section.feedId, "magazine_cover")
            }
        } else {
            val profileSectionLink = section.meta.profileSectionLink
            if (profileSectionLink != null) {
                val launcher = SectionLauncher.fromFeedLinkWithReferral(profileSectionLink)
                launcher.startActivity(context, "magazine_cover")
            }
        }
    }

    private fun onInfoTextClick(link: String, view: View) = OnClickListener {
        // Opens the link with ACTION_VIEW, letting the system pick an app for the URI.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        view.context.startActivity(intent)
    }

    private fun loadCoverImage(bgView: FLMediaView, image: Image?, section: Section) {
        // Picks in order: the invite's image, an image from an item chosen by pickItem among the
        // section's feed items, then the configured default magazine image URL.
        val loader = if (image != null) {
            ImageLoader.create(bgView.context).load(image)
        } else {
            AttributionTextFormatter.pickItem(section.feedItems, 10)?.let {
                ImageLoader.create(bgView.context).load(it.availableImage)
            } ?: ImageLoader.create(bgView.context).url(getConfigSetting().defaultMagazineImageURLString)
        }
        loader.into(bgView)
    }

    private fun setBackgroundImageView(item: FeedItem) {
        val mainItem = item.mainItem
        val image = mainItem?.availableImage

        (if (mainItem != null && image != null) {
            setInfoText(mainItem)
            ImageLoader.create(context).load(image)
        } else if (item.coverImage != null) {
            setInfoText(item)
            ImageLoader.create(context).load(item.coverImage)
        } else {
            AttributionTextFormatter.pickItem(section?.feedItems, 10)?.let {
                setInfoText(it)
                ImageLoader.create(context).load(it.availableImage)
            } ?: ImageLoader.create(context).url(getConfigSetting().defaultMagazineImageURLString)
        }).into(backgroundImageView)
    }

    private fun setInfoText(item: FeedItem) {
        ViewUtils.setText(infoTextView, AttributionTextFormatter.formatInfoText(item))
        // Without a source URL no new listener is set, so an earlier one stays.
        item.sourceURL?.let { link ->
            infoTextView.setOnClickListener(onInfoTextClick(link, this))
        }
    }

    private fun onBackButtonClick(activity: FlipboardActivity) {
        activity.onBackPressedCompat()
    }

    private fun onInviteButtonClick(view: View) {
        shareSection()
    }

    private fun updateAcceptInvite(sectionId: String?, invite: Invite?) {
        // Only a real invite shows the button; null or the invalidInvite marker hide it.
        acceptInviteButton.visibility = if (invite == null || invite == invalidInvite) GONE else VISIBLE
        if (invite != null && sectionId != null) {
            if (invite == invalidInvite) {
                // An invalid invite is reported once, then the service's invalid invites are
                // cleared.
                showInvalidInviteFailure(getFlipboardActivity(), invite)
                InviteService.getInstance().clearInvalidInvites()
            }
            // A listener is attached only when a section was stored first, by bind or showInvite.
            section?.let {
                acceptInviteButton.setOnClickListener(onAcceptInviteClick(it, sectionId))
            }
        }
    }

    private fun onAcceptInviteClick(section: Section, sectionId: String) = OnClickListener {
        acceptInvite(getFlipboardActivity(), section, sectionId) {
            // The callback passed to acceptInvite hides the button.
            acceptInviteButton.visibility = GONE
        }
    }

    private fun applySubscribedIcon(isBellOn: Boolean) {
        // Writing meta here keeps onBellClick's next read in step with the icon.
        section?.meta?.magazineBellNotificationsEnabled = isBellOn
        actionButtonSubscribe.setImageResource(
            if (isBellOn) R.drawable.ic_blnc_bell_filled else R.drawable.ic_blnc_bell
        )
    }

    /**
     * Looked up through EntryPointAccessors.fromApplication so this view can reach the
     * SubscribeStatusSource.
     */
    interface SubscriptionProvider {
        fun source(): SubscribeStatusSource
    }

}
