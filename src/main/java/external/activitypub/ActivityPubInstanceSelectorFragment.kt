/*
 * Shows a Compose screen where the user enters an instance host for one service, chosen by the id
 * that newInstance stores in the arguments. onAttach resolves that id to a ServiceConfiguration,
 * whose logo, colour, placeholder and help text the form then renders. Choosing a host hands it to
 * the view model for verification. Its callback launches ServiceLoginActivity through a result
 * launcher, and only a RESULT_OK result finishes the hosting activity.
 */
package external.activitypub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.fragment.app.viewModels

import ads2.HelpshiftSupport

import designsystem.FlipboardScaffold
import fragments.BaseFragment

import flipboard.activities.ServiceLoginActivity

class ActivityPubInstanceSelectorFragment : BaseFragment() {

    private lateinit var serviceConfiguration: ServiceConfiguration
    private val viewModel by viewModels<ActivityPubInstanceSelectorViewModel>()

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * fragment is started, as the activity result API requires.
     */
    private val loginLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        handleLoginResult(result)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // An id absent from the registry, or missing from the arguments, gives null from the map
        // lookup; the hosting activity is then finished and serviceConfiguration stays unassigned.
        val service = ServiceRegistry.getServices()[requireArguments().getString(ARG_SERVICE_ID)]
            ?: run {
                activity?.finish()
                return
            }
        serviceConfiguration = service
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        setContent { renderContent(this@apply) }
    }

    private fun handleLoginResult(result: ActivityResult) {
        // Any other result, such as a cancelled login, leaves the selector on screen so another
        // host can be tried.
        if (result.resultCode == Activity.RESULT_OK) {
            activity?.finish()
        }
    }

    @Composable
    private fun renderContent(composeView: ComposeView) {
        FlipboardScaffold {
            renderForm(composeView)
        }
    }

    @Composable
    private fun renderForm(composeView: ComposeView) {
        val uiState = viewModel.uiState
        val logo = ImageVector.vectorResource(serviceConfiguration.logoResId)
        val brandColor = colorResource(serviceConfiguration.colorResId)

        InstanceSelectorScreen(
            uiState = uiState,
            betaHeaderLogoImageVector = logo,
            betaHeaderColor = brandColor,
            instanceInputPlaceholderText = serviceConfiguration.placeholder,
            footerText = serviceConfiguration.helpText,
            onSelectInstanceClicked = { host ->
                onHostSelected(composeView, host)
            },
            onAlertPopupDismissed = {
                viewModel.clearError()
            }
        )

        HelpButton(onHelpClicked = { openServiceHelp() })

    }

    private fun onHostSelected(
        composeView: ComposeView,
        host: String
    ) {
        // startLoginActivity runs only from the verification callback, so a host reaches the login
        // screen only if the view model invokes it.
        viewModel.verifyHost(serviceConfiguration.id, host) { verifiedHost ->
            startLoginActivity(composeView, host, verifiedHost)
        }
    }

    private fun startLoginActivity(composeView: ComposeView, host: String, verifiedHost: String) {
        // Passes the service id, the host as the user entered it and the loginOpenedFrom tag;
        // launching through loginLauncher routes the result to handleLoginResult.
        val intent = Intent(composeView.context, ServiceLoginActivity::class.java).apply {
            putExtra("service", serviceConfiguration.id)
            putExtra("service_host", host)
            putExtra(
                "extra_usage_login_opened_from",
                serviceConfiguration.loginOpenedFrom
            )
        }
        loginLauncher.launch(intent)
    }

    private fun openServiceHelp() {
        // The same loginOpenedFrom tag identifies the service when the help chat opens.
        HelpshiftSupport.openChat(requireActivity(), serviceConfiguration.loginOpenedFrom)
    }

    companion object {
        private const val ARG_SERVICE_ID = "extra_service_id"

        @JvmStatic
        fun newInstance(serviceId: String) = ActivityPubInstanceSelectorFragment().apply {
            arguments = Bundle().apply { putString(ARG_SERVICE_ID, serviceId) }
        }
    }
}
