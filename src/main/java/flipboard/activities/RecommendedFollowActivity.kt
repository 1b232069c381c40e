/*
 * Presents one recommended user from deep-link properties and lets the reader follow or skip them.
 * onCreate binds the views and asks the view model for the properties; with none, it logs the
 * error and finishes with a cancel result. Otherwise the name, proposition text and avatar are
 * filled in, and the two buttons edit the topic list held by AuthManager: follow adds the user's
 * section id if absent, skip removes it. Both paths report the topic change and record an exit
 * event through the view model.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelLazy
import app.feed.BranchDeepLinkProperties
import flipboard.core.R
import flipboard.gui.lazyContextDimenPixelSize
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.TopicInfo
import flipboard.util.ImageLoader
import auth.AuthManager
import ads2.logNonFatal

class RecommendedFollowActivity : RecommendedFollowInjectBase() {

    /**
     * Built from the activity's own store, its default factory and its default creation extras,
     * since no extras producer is passed.
     */
    private val viewModel: RecommendedFollowViewModel by ViewModelLazy(
        RecommendedFollowViewModel::class,
        ViewModelStoreGetter(this),
        DefaultViewModelFactoryGetter(this),
        CreationExtrasGetter(null, this)
    )

    private val avatarSize by lazyContextDimenPixelSize(R.dimen.profile_avatar_size)

    lateinit var loadingView: View
    lateinit var userTitleView: TextView
    lateinit var followPropositionView: TextView
    lateinit var skipButton: View
    lateinit var followButton: View
    lateinit var avatarView: ImageView

    override fun getScreenName(): String {
        return "recommended_follow_on_first_launch_activity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recommended_follow_activity)

        loadingView = findViewById(R.id.recommended_follow_activity_is_loading_view)
        userTitleView = findViewById(R.id.recommended_follow_activity_name_view)
        avatarView = findViewById(R.id.recommended_follow_activity_avatar_view)
        followPropositionView = findViewById(R.id.recommended_follow_activity_proposition_view)
        skipButton = findViewById(R.id.recommended_follow_activity_skip_view)
        followButton = findViewById(R.id.recommended_follow_activity_follow_button)
        // handleBranchError returns Unit, so the elvis branch ends onCreate there and neither the
        // click listeners nor the enter tracking are set up.
        val properties: BranchDeepLinkProperties = viewModel.getBranchData(this)
            ?: return handleBranchError(IllegalStateException("No branch properties given to open recommended follow activity"))
        bindBranchProperties(properties)

        followButton.setOnClickListener { onFollowClick(properties) }
        skipButton.setOnClickListener { onSkipClick(properties) }

        viewModel.trackRecommendedFollowEnter()
    }

    private fun bindBranchProperties(properties: BranchDeepLinkProperties) {
        loadingView.visibility = View.GONE
        followButton.visibility = View.VISIBLE
        skipButton.visibility = View.VISIBLE

        // Takes the text before the first space, e.g. "North Star" gives "North"; a name without
        // spaces is used whole.
        val authorFirstName = properties.userName.split(" ").first()
        userTitleView.text = properties.userName
        followPropositionView.text = String.format(getString(R.string.recommended_follow_proposition), authorFirstName, properties.sectionTitle)
        // Without an image URL a placeholder drawable is built from the first name at avatarSize
        // pixels; otherwise the image is loaded and fitted into the view.
        if (properties.userImageUrl == null) {
            val avatarPlaceholder = AttributionTextFormatter.createPlaceholder(this, authorFirstName, avatarSize)
            avatarView.setImageDrawable(avatarPlaceholder)
        } else {
            ImageLoader.create(this).load(properties.userImageUrl).fit().into(avatarView)
        }
    }

    /**
     * Logs the throwable as non-fatal and prints its trace, then finishes with RESULT_CANCELED and
     * a branch_failure flag of true.
     */
    private fun handleBranchError(throwable: Throwable) {
        logNonFatal(throwable)
        throwable.printStackTrace()
        setResult(RESULT_CANCELED, Intent().apply {
            putExtra("branch_failure", true)
        })
        finish()
    }

    private fun onSkipClick(properties: BranchDeepLinkProperties) {
        AuthManager.setTopics(AuthManager.getTopics().toMutableList().apply {
            // Removes every topic whose remoteid matches the section id, so nothing changes if it
            // was never added.
            removeIf { it.remoteid == properties.userFromSectionId }
        })
        AuthManager.trackTopicsChanged(this, getScreenName())
        viewModel.trackRecommendedFollowExit(false)
    }

    private fun onFollowClick(properties: BranchDeepLinkProperties) {
        // Result code 2 is set before the topic change; the skip path sets no result.
        setResult(2)

        AuthManager.setTopics(AuthManager.getTopics().toMutableList().apply {
            // Appends only when no entry with this id exists yet, so repeated taps add it once.
            if (none { it.remoteid == properties.userFromSectionId }) add(TopicInfo(properties.userFromSectionId, null, true))
        })
        AuthManager.trackTopicsChanged(this, getScreenName())

        viewModel.trackRecommendedFollowExit(true)
    }

    companion object {
        /**
         * The intent carries no extras; getBranchData is given the activity itself.
         */
        fun start(context: Context) = context.startActivity(Intent(context, RecommendedFollowActivity::class.java))
    }
}
