/*
 * Shows a Compose flow for connecting a Mastodon account, driven by one remembered ConnectScreen
 * value that always starts at ACCOUNT_CONFIRMATION. The screen composables hold no navigation
 * state of their own: they only raise click lambdas, and MastodonConnectUi changes the state
 * value, which makes the Crossfade swap screens. The instance screen passes the typed host to the
 * view model's verifyHost with the login callback, and takes its state from the view model's
 * uiState. A system back press goes to handleBack, which either rewinds the state to the first
 * screen or hands control to the caller.
 */
package flipboard.mastodon.connect

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import external.activitypub.ActivityPubInstanceSelectorViewModel
import external.activitypub.InstanceSelectorScreen
import external.activitypub.HelpButton
import external.activitypub.ServiceBetaHeader
import external.activitypub.buttonColors

import app.ui.button.button

import flipboard.core.R

import ui.textview.FontFamilies

/*
 * Mastodon connect flow: first asks whether the user already has an
 * account, then either shows the instance selector or the sign-up
 * information screen.
 */
@Composable
fun MastodonConnectUi(
    viewModel: ActivityPubInstanceSelectorViewModel,
    username: String?,
    onShowMastodonLogin: (url: String) -> Unit,
    onShowMastodonRequestAccount: () -> Unit,
    onShowFediverseInfo: () -> Unit,
    onHelpClicked: () -> Unit,
    handleBackPress: () -> Unit,
) {
    // Held with remember only, so the flow starts again at the account question whenever this
    // composable leaves the composition and comes back.
    val screen = remember { mutableStateOf(ConnectScreen.ACCOUNT_CONFIRMATION) }
    // Crossfade animates whenever screen.value changes. The body reads currentScreen rather than
    // screen.value, so the outgoing screen keeps drawing its own content while it fades out.
    Crossfade(targetState = screen.value) { currentScreen ->
        when (currentScreen) {
            ConnectScreen.ACCOUNT_CONFIRMATION -> {
                AccountConfirmationScreen(
                    onYepClick = { screen.value = ConnectScreen.ENTER_INSTANCE },
                    onNopeClick = { screen.value = ConnectScreen.SIGN_UP_INFORMATION },
                    onLearnMoreClick = onShowFediverseInfo,
                )
            }
            ConnectScreen.SIGN_UP_INFORMATION -> {
                SignUpInformationScreen(
                    username,
                    onRequestAccount = onShowMastodonRequestAccount,
                )
            }
            ConnectScreen.ENTER_INSTANCE -> {
                // The header logo and colour match those passed to ServiceBetaHeader on the other
                // two screens, so the header looks the same across the flow.
                InstanceSelectorScreen(
                    uiState = viewModel.uiState,
                    betaHeaderLogoImageVector = ImageVector.vectorResource(R.drawable.logo_mastodon),
                    betaHeaderColor = colorResource(R.color.mastodon_orange),
                    instanceInputPlaceholderText = "e.g. pagewave.example",
                    footerText = null,
                    onSelectInstanceClicked = { input ->
                        viewModel.verifyHost(
                            serviceId = "mastodon",
                            input,
                            onShowMastodonLogin
                        )
                    },
                    onAlertPopupDismissed = { viewModel.clearError() }
                )
            }
        }
    }
    // Placed outside the Crossfade, so the help button stays in place instead of fading when the
    // screen changes.
    HelpButton(onHelpClicked)
    // Intercepts system back while this composable is in the composition, so back first steps
    // within the flow before reaching the caller.
    BackHandler {
        handleBack(viewModel, handleBackPress, screen)
    }
}

/**
 * Asks whether the user already has an account. It only reports the answer through its callbacks;
 * the caller decides which screen comes next.
 */
@Composable
private fun AccountConfirmationScreen(
    onYepClick: () -> Unit,
    onNopeClick: () -> Unit,
    onLearnMoreClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.mastodon_purple_very_dark))
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ServiceBetaHeader(
            ImageVector.vectorResource(R.drawable.logo_mastodon),
            colorResource(R.color.mastodon_orange)
        )

        Spacer(modifier = Modifier.weight(0.1f))

        Text(
            text = "Do you already have a Mastodon account?",
            color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = FontFamilies.FooterTextStyles.footer,
            modifier = Modifier.fillMaxWidth(0.75f)
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Centres both answer buttons with a 32dp gap between them. "Nope." sits on the left and
        // "Yep!" on the right.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            button(
                text = "Nope.",
                onClick = onNopeClick,
                colors = buttonColors,
                shape = RoundedCornerShape(8.dp)
            )
            Spacer(modifier = Modifier.width(32.dp))
            button(
                text = "Yep!",
                onClick = onYepClick,
                colors = buttonColors,
                shape = RoundedCornerShape(8.dp)
            )
        }

        Spacer(modifier = Modifier.weight(1f))

        // Its children join this Column directly, so they take the Column's horizontal centring.
        FediverseLearnMore(onClick = onLearnMoreClick)
    }
}

/**
 * Emits a Box, a Spacer and a Text with no container of its own, so the caller's layout arranges
 * them.
 */
@Composable
private fun FediverseLearnMore(
    onClick: () -> Unit,
) {
    // Only the logo area is clickable; the caption text below it does not respond to taps.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_fediverse),
            contentDescription = "",
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
        )
    }
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        modifier = Modifier.fillMaxWidth(0.75f),
        text = "Learn more about Pagewave, Mastodon, and the Fediverse",
        color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
        textAlign = TextAlign.Center,
        style = FontFamilies.FooterTextStyles.footer
    )
}

/**
 * Shown to users without an account. Its only action is the request button, and back returns to
 * the account question through handleBack.
 */
@Composable
private fun SignUpInformationScreen(
    username: String?,
    onRequestAccount: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.mastodon_purple_very_dark))
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ServiceBetaHeader(
            ImageVector.vectorResource(R.drawable.logo_mastodon),
            colorResource(R.color.mastodon_orange)
        )

        // This weight and the weight of 1 at the bottom split the leftover height in a 1:10 ratio.
        // For example, 220dp of free space gives 20dp above the message and 200dp below the
        // button.
        Spacer(modifier = Modifier.weight(0.1f))

        Text(
            text = "To use this beta feature, you need a Mastodon Account",
            color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = FontFamilies.FooterTextStyles.footer,
            modifier = Modifier.fillMaxWidth(0.9f)
        )

        Spacer(modifier = Modifier.height(16.dp))

        // With a null username the line is left out entirely. Otherwise two spans are built: "ann"
        // renders as "Your Pagewave username is @ann", with the handle in light purple.
        if (username != null) {
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse))
                    ) {
                        append("Your Pagewave username is ")
                    }
                    withStyle(
                        style = SpanStyle(color = colorResource(R.color.mastodon_purple_light))
                    ) {
                        append("@$username")
                    }
                },
                fontSize = 16.sp,
                style = FontFamilies.FooterTextStyles.footer,
                modifier = Modifier.fillMaxWidth(0.9f),
                textAlign = TextAlign.Center
            )
        }

        // This spacer and the one above stay even without the username line, so the gap before the
        // button is then 32dp.
        Spacer(modifier = Modifier.height(16.dp))

        button(
            text = "Request Account",
            onClick = onRequestAccount,
            colors = buttonColors,
            shape = RoundedCornerShape(8.dp)
        )

        Spacer(modifier = Modifier.weight(1f))
    }
}

// Back from an inner screen returns to the account question; from there the caller handles it.
private fun handleBack(
    viewModel: ActivityPubInstanceSelectorViewModel,
    handleBackPress: () -> Unit,
    screen: MutableState<ConnectScreen>,
) {
    // Traced path: ENTER_INSTANCE or SIGN_UP_INFORMATION, then back, reaches ACCOUNT_CONFIRMATION;
    // a second back calls handleBackPress.
    if (screen.value != ConnectScreen.ACCOUNT_CONFIRMATION) {
        // Clears the view model's loading flag before leaving either inner screen, so a loading
        // state is not carried into a later visit to the instance selector.
        viewModel.setLoading(false)
        screen.value = ConnectScreen.ACCOUNT_CONFIRMATION
    } else {
        // Back on the first screen leaves this flow entirely; the screen state is left unchanged
        // here.
        handleBackPress.invoke()
    }
}
