/*
 * Shows a Compose screen for connecting a Mastodon account and routes its callbacks to navigation.
 * Choosing an instance host starts ServiceLoginActivity through a result launcher, and the hosting
 * activity finishes only when that login returns RESULT_OK. Sign-up and Fediverse links open as
 * web pages, help opens a support chat, and back finishes the activity. The view model is handed
 * to the UI, and flipboardManager must be assigned before the screen composes.
 */
package flipboard.mastodon.connect

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import ads2.ActivityNavigator
import ads2.HelpshiftSupport as SupportNavigator
import designsystem.FlipboardScaffold
import fragments.BaseFragment
import external.activitypub.ActivityPubInstanceSelectorViewModel
import flipboard.activities.ServiceLoginActivity
import flipboard.service.FlipboardManager

class MastodonConnectFragment : BaseFragment() {

    private val viewModel: ActivityPubInstanceSelectorViewModel by viewModels()

    /**
     * Passed as the origin tag to every navigation call here, so the sign-up, Fediverse, help and
     * login paths all report the same source.
     */
    private val usageSource = "service_connect_mastodon"

    /**
     * Read inside the composition, so leaving it unassigned throws
     * UninitializedPropertyAccessException when the screen first draws.
     */
    lateinit var flipboardManager: FlipboardManager

    // Closes the screen once the service login reports success.
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        finishIfSuccess(result.resultCode == Activity.RESULT_OK)
    }

    /**
     * A cancelled or failed login leaves the screen open so the user can try another instance.
     */
    private fun finishIfSuccess(success: Boolean) {
        if (success) {
            activity?.finish()
        }
    }

    private fun onSignUpClick(){
        ActivityNavigator.openUrl(
            activity,
            "acme.example",
            "https://acme.example/auth/sign_up",
            usageSource
        )
    }

    private fun onFediverseClick(){
        ActivityNavigator.openUrl(
            activity,
            "Acme in the Fediverse",
            "https://about.acme.example/fediverse/",
            usageSource
        )
    }

    private fun openAccountSettings() {
        SupportNavigator.openChat(requireActivity(), usageSource)
    }

    /**
     * Going through loginLauncher rather than startActivity routes the result back to
     * finishIfSuccess.
     */
    private fun openServiceLogin(hostName: String) {
        val intent = Intent(activity, ServiceLoginActivity::class.java)
        intent.putExtra("service", "mastodon")
        intent.putExtra("service_host", hostName)
        intent.putExtra("extra_usage_login_opened_from", usageSource)
        loginLauncher.launch(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        return ComposeView(context).apply {
            setContent {
                FlipboardScaffold {
                    MastodonConnectUi(
                        viewModel = viewModel,
                        username = flipboardManager.user.getAccount("flipboard")?.screenName,
                        onShowMastodonLogin = { hostName -> openServiceLogin(hostName) },
                        onShowMastodonRequestAccount = { onSignUpClick() },
                        onShowFediverseInfo = { onFediverseClick() },
                        onHelpClicked = { openAccountSettings() },
                        handleBackPress = { activity?.finish() }
                    )
                }
            }
        }
    }
}
