/*
 * Supplies the pages of the tablet ToC flip view: an optional cover page, governed by the
 * remote-config key tablet_toc_cover_type, followed by a ToC page. The ToC page holds a user
 * header, a TocView of sections, and buttons for profile, search, notifications and refresh. Both
 * pages are inflated once in the constructor and reused; instantiateItem and destroyItem only
 * attach and detach them by position. The header is bound from the current user at construction
 * and again on each account update, and the notifications badge follows unread-count events. The
 * open methods show profile, notifications or search as fragments over the activity.
 */
package flipboard.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import auth.AuthManager
import rx.bindToLifecycle as bind
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlin.text.format
import text.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.toc.CoverPage
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.UserData
import flipboard.service.UnreadCountsChangedEvent
import flipboard.util.ImageLoader
import notifications.NotificationsRepository
import pager.FlipAdapter
import profile.ProfileFragment
import toc.TocView

/**
 * The adapter backing [TabletTocActivity]'s flip view: an optional cover page followed by the Toc page.
 */
internal class TocPagerAdapter(
    private val activity: FlipboardActivity,
    model: TabletTocActivity.TocModel,
    root: ViewGroup,
) : FlipAdapter() {
    /**
     * Inflated with attachToRoot false, so instantiateItem can add it to the container later;
     * setup runs once here.
     */
    private val coverPage: CoverPage =
        (activity.layoutInflater.inflate(R.layout.tablet_cover_page, root, false) as CoverPage).apply { setup() }
    private val tocView: View = activity.layoutInflater.inflate(R.layout.tablet_toc, root, false)
    private val avatarView: ImageView = tocView.findViewById(R.id.toc_page_avatar)
    private val userNameView: FLTextView = tocView.findViewById(R.id.toc_page_user_name)
    private val userInfoView: FLStaticTextView = tocView.findViewById(R.id.toc_page_user_info)
    /**
     * Public so callers can reach it; here its visibility is set by the unread-count subscription
     * below.
     */
    val notificationsBadge: View = tocView.findViewById(R.id.toc_page_notifications_badge)

    init {
        val sectionsContainer: ViewGroup = tocView.findViewById(R.id.toc_page_sections_container)
        val sectionToc = TocView(activity, model, false, isTabletMode = true, spanCount = 10)
        sectionsContainer.addView(sectionToc.view)

        // Binds the header immediately, so it is filled before any account update arrives.
        bindUser(FlipboardManager.instance.user)

        AuthManager
            .accountUpdates()
            .observe()
            .observeOnMain()
            .doOnNext {
                // Rebinds from FlipboardManager's current user rather than from the update's
                // payload.
                bindUser(FlipboardManager.instance.user)
            }
            .bind(root)
            .subscribe()

        // Only UnreadCountsChangedEvent passes the filter, so the cast in map cannot fail.
        UserData.eventBus.events()
            .filter { it is UnreadCountsChangedEvent }
            .map { it as UnreadCountsChangedEvent }
            .observeOnMain()
            .doOnNext {
                // The badge is updated only when an UnreadCountsChangedEvent arrives and is shown only
                // for a positive unread total.
                notificationsBadge.visibility =
                    if (NotificationsRepository.instance.unreadTotal > 0) View.VISIBLE else View.GONE
            }
            .bind(root)
            .subscribe()

        /**
         * Event listeners
         */
        tocView.findViewById<View>(R.id.toc_page_account).setOnClickListener { openProfile() }
        // The header buttons open their screens without a sub-tab; refresh acts directly on the
        // section list.
        tocView.findViewById<View>(R.id.toc_page_search).setOnClickListener { openSearch(targetSubTabId = null) }
        tocView.findViewById<View>(R.id.toc_page_notifications_container).setOnClickListener { openNotifications(targetSubTabId = null) }
        tocView.findViewById<View>(R.id.toc_page_refresh).setOnClickListener { sectionToc.refreshAllSections() }
    }

    /**
     * hasCover is read on every call, so a remote-config change between calls changes the count.
     * With a cover the pages are cover 0 and ToC 1; otherwise the ToC alone is 0.
     */
    override fun getCount(): Int = if (hasCover()) 2 else 1
    /**
     * Each page object is the view itself, so equality is the whole check.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    /**
     * Without a cover, coverPageIndex is -1, which no real position matches, so position 0
     * resolves to tocView; any unmatched position throws.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page: View = when (position) {
            coverPageIndex -> coverPage
            tocIndex -> tocView
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }
        container.addView(page)
        return page
    }

    /**
     * Uses the same position mapping as instantiateItem, so the view removed is the one that was
     * added.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val page: View = when (position) {
            coverPageIndex -> coverPage
            tocIndex -> tocView
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }
        container.removeView(page)
    }

    fun openProfile() {
        ProfileFragment().show(activity, "profile")
    }

    fun openNotifications(targetSubTabId: String?) {
        NotificationsFragment
            .newInstance(targetSubTabId)
            .show(activity, "notifications")
    }

    fun openSearch(targetSubTabId: String?) {
        SearchFragment
            .newInstance(targetSubTabId)
            .show(activity, "search")
    }

    /**
     * Has two states. A user who needs a Flipboard account gets placeholder text and the default
     * avatar; otherwise the flipboard account's icon, name and magazine count are shown.
     */
    fun bindUser(user: UserData) {
        if (user.needsFlipboardAccount()) {
            with(activity.resources) {
                userNameView.text = getString(R.string.fl_account_edit_title)
                userInfoView.text = getString(R.string.flipboard_account_username_placeholder_text)
                userInfoView.visibility = View.VISIBLE
                avatarView.setImageResource(R.drawable.avatar_default)
            }
        } else {
            // Relies on needsFlipboardAccount being false only when a flipboard account exists;
            // otherwise the !! throws NullPointerException.
            val account: Account = user.findAccountByService("flipboard")!!
            if (account.icon == null) {
                avatarView.setImageResource(R.drawable.avatar_default)
            } else {
                // Shows avatar_default while the account icon loads.
                ImageLoader.create(activity)
                    .placeholder(R.drawable.avatar_default)
                    .load(account.icon)
                    .into(avatarView)
            }
            userNameView.text = account.name

            user.allMagazines.let { mags ->
                if (mags.isNotEmpty()) {
                    val numMagazines = mags.size
                    // The singular string is used only for exactly one magazine; for example, 1
                    // uses n_magazine and 3 uses n_magazines, and format then fills in the count.
                    val magazinesQuantity = when (numMagazines) {
                        1 -> activity.resources.getString(R.string.n_magazine)
                        else -> activity.resources.getString(R.string.n_magazines)
                    }
                    userInfoView.text = magazinesQuantity.format(numMagazines)
                    userInfoView.visibility = View.VISIBLE
                } else {
                    // With no magazines, the info line is hidden entirely rather than showing
                    // zero.
                    userInfoView.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        /**
         * @return Whether remote config demands the TabletTocActivity render a CoverPage page.
         */
        private fun hasCover(): Boolean =
            FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") != "no_cover"

        /**
         * Set to -1 without a cover, so no position maps to the cover page.
         */
        private val coverPageIndex: Int
            get() = if (hasCover()) 0 else -1

        /**
         * Public so TocPresenter can jump straight to the ToC page: 1 with a cover, 0 without.
         */
        val tocIndex: Int
            get() = if (hasCover()) 1 else 0
    }
}
