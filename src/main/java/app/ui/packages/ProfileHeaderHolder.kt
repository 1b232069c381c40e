package app.ui.packages

import ads2.ActionHandler
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.board.ProfileHeaderView
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable
import text.StringFormatter
import text.observeOnMain

/**
 * The profile section's header: the profile's avatar, name, username, followers and bio. A tap on
 * the followers count opens the followers list.
 */
class ProfileHeaderHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_profile, parent, false)) {

    private val profileHeaderView: ProfileHeaderView = itemView.findViewById(R.id.feed_header_profile_view)
    private var followersSubscription: Disposable? = null

    init {
        profileHeaderView.onFollowersClickListener = { actionHandler.onProfileMetricClicked("follower") }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        profileHeaderView.bindSection(section)
        followersSubscription?.dispose()
        // The count is the profile's "follower" metric, which its feed's sidebar brings.
        followersSubscription = section.getMetric("follower").observeOnMain().subscribe {
            profileHeaderView.setFollowersCount(StringFormatter.format(itemView.context.getString(R.string.follower_header_view_placeholder_format), it))
        }
    }
}
