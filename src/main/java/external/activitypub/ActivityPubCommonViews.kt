/*
 * Draws a login step where the user types the name of an ActivityPub server instance, plus a
 * shared beta header, error popup and help icon. InstanceSelectorScreen owns only the typed text.
 * It passes the trimmed name up through onSelectInstanceClicked, and the caller reports progress
 * back through uiState (isLoading, error, errorMessageFromServer). A non-NONE error shows an
 * AlertPopup and also takes over the back key, and both the OK button and back call
 * onAlertPopupDismissed. The caller must then reset error to NONE, or the popup and the back
 * interception stay.
 */
package external.activitypub

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.button.button
import app.ui.button.iconButtonResource
import flipboard.core.R
import kotlinx.coroutines.launch
import textfield.TextField
import ui.textview.FontFamilies.BodyTextStyles
import ui.textview.FontFamilies.FooterTextStyles
import ui.textview.FontFamilies.HeadingTextStyles
import ui.textview.htmlText

/**
 * Shows the logo at a fixed 200dp with a fixed label under it. contentDescription is null, so
 * accessibility services treat the image as decorative.
 */
@Composable
fun ServiceBetaHeader(
    logoImageVector: ImageVector,
    betaHeaderColor: Color
) {
    Image(
        imageVector = logoImageVector,
        contentDescription = null,
        modifier = Modifier.size(200.dp)
    )
    Text(
        text = "SUPER EARLY BETA",
        modifier = Modifier.padding(16.dp),
        color = betaHeaderColor,
        style = HeadingTextStyles.labelMedium
    )
}

/**
 * Stateless apart from the text field. Loading and error display depend only on uiState, so
 * calling onSelectInstanceClicked changes nothing on screen until the caller updates that state.
 */
@Composable
fun InstanceSelectorScreen(
    uiState: ActivityPubInstanceSelectorUiState,
    betaHeaderLogoImageVector: ImageVector,
    betaHeaderColor: Color,
    instanceInputPlaceholderText: String,
    footerText: String?,
    onSelectInstanceClicked: (instanceName: String) -> Unit,
    onAlertPopupDismissed: () -> Unit
) {
    // Held with remember, so the typed name survives recomposition but starts empty again whenever
    // this composable leaves and re-enters the composition.
    var instanceName by remember { mutableStateOf("") }
    // derivedStateOf lets readers recompose only when blankness flips, not on every keystroke. For
    // example, "   " keeps Continue disabled and "m" enables it.
    val continueEnabled by remember { derivedStateOf { instanceName.isNotBlank() } }
    val scrollState = rememberScrollState()
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()

    // The Go key bypasses the button's enabled flag, so the blank check is repeated here. Blank
    // input just closes the keyboard. Input like " mastodon.social " is sent as "mastodon.social".
    val onKeyboardDone: () -> Unit = {
        focusManager.clearFocus()
        if (instanceName.isNotBlank()) {
            onSelectInstanceClicked(instanceName.trim())
        }
    }
    // When the field gains focus, the column scrolls to its end so the field and Continue button
    // stay visible above the keyboard. Losing focus does nothing.
    val onFocusChanged: (FocusState) -> Unit = { focusState: FocusState ->
        val hasFocus = focusState.isFocused
        if (hasFocus) {
            // scrollTo is a suspend function, so it must run in a coroutine tied to this
            // composition's scope.
            coroutineScope.launch {
                scrollState.scrollTo(scrollState.maxValue)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.mastodon_purple_very_dark))
            .padding(horizontal = 48.dp)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.weight(0.1f))
        ServiceBetaHeader(betaHeaderLogoImageVector, betaHeaderColor)
        Spacer(modifier = Modifier.weight(0.1f))
        // This inner column keeps the prompt, field and button together so the button can be
        // centred within their width.
        Column {
            Text(
                text = "Enter the name of your instance:",
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                fontSize = 16.sp,
                style = BodyTextStyles.bodySmall
            )
            // The URI keyboard, no autocorrect and a Go action suit typing a hostname.
            // onValueChanged writes every edit straight into instanceName, which drives both
            // continueEnabled and submission.
            TextField(
                value = instanceName,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .onFocusChanged(onFocusChanged),
                label = "Instance Name",
                placeholder = instanceInputPlaceholderText,
                onValueChanged = { instanceName = it },
                colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                    backgroundColor = Color.Black,
                    cursorColor = colorResource(id = R.color.mastodon_purple_light),
                    focusedIndicatorColor = colorResource(id = R.color.mastodon_purple_light),
                    unfocusedIndicatorColor = colorResource(id = R.color.mastodon_purple_light),
                    focusedLabelColor = colorResource(id = R.color.mastodon_purple),
                    unfocusedLabelColor = colorResource(id = R.color.mastodon_purple_light)
                ),
                keyboardOptions = KeyboardOptions.Default.copy(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go
                ),
                keyboardActions = KeyboardActions(onGo = { onKeyboardDone() })
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Submission is the same as the Go key but without its own blank check, because
            // continueEnabled already disables the button for blank text.
            button(
                text = "Continue",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally),
                onClick = {
                    focusManager.clearFocus()
                    onSelectInstanceClicked(instanceName.trim())
                },
                enabled = continueEnabled,
                colors = buttonColors,
                shape = RoundedCornerShape(8.dp)
            )
        }
        // The footer is optional. When footerText is null, neither the footer nor its spacer is
        // drawn.
        if (footerText != null) {
            Spacer(modifier = Modifier.height(16.dp))
            htmlText(footerText, fontSize = 17, color = Color.White)
        }
        Spacer(modifier = Modifier.weight(1f))
    }

    // Drawn after the column, so when isLoading is true the centred spinner appears on top of the
    // form, fading in and out.
    AnimatedVisibility(
        visible = uiState.isLoading,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // Spinner
        CircularProgressIndicator(
            modifier = Modifier
                .fillMaxSize()
                .wrapContentSize(Alignment.Center)
        )
    }

    // The popup fades in for any error other than NONE. Each error type picks its own message
    // text.
    AnimatedVisibility(
        visible = uiState.error != ActivityPubErrorType.NONE,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        when (uiState.error) {
            ActivityPubErrorType.CONNECTION -> {
                AlertPopup(
                    title = "Error",
                    message = "It looks like there might be an issue with the internet connection. Please try again.",
                    confirmButton = AlertButtonConfig(
                        label = "OK",
                        onClick = { onAlertPopupDismissed() }
                    )
                )
            }
            // A message from the server takes precedence, and the built-in hostname hint is shown
            // only when errorMessageFromServer is null.
            ActivityPubErrorType.NO_INSTANCE -> {
                AlertPopup(
                    title = "Error",
                    message = uiState.errorMessageFromServer ?: "We are unable to login to this instance. Please check that the provided hostname is correct.\n\n e.g. mastodon.social, flipboard.social, mstdn.social",
                    confirmButton = AlertButtonConfig(
                        label = "OK",
                        onClick = { onAlertPopupDismissed() }
                    )
                )
            }
            // For unknown failures, the server's message is also preferred over the generic retry
            // text.
            ActivityPubErrorType.UNKNOWN -> {
                AlertPopup(
                    title = "Error",
                    message = uiState.errorMessageFromServer ?: "An error occured when validating your instance. Please try again.",
                    confirmButton = AlertButtonConfig(
                        label = "OK",
                        onClick = { onAlertPopupDismissed() }
                    )
                )
            }

            // Noop
            ActivityPubErrorType.NONE -> {}
        }
    }

    // Active only while an error is showing, so back closes the popup through the same callback as
    // OK. With no error, back falls through to the enclosing handlers.
    BackHandler(
        enabled = uiState.error != ActivityPubErrorType.NONE,
        onBack = { onAlertPopupDismissed() }
    )
}

val buttonColors: ButtonColors
    @Composable
    get() {
        return ButtonDefaults.buttonColors(
            backgroundColor = colorResource(id = R.color.mastodon_purple),
            contentColor = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
        )
    }

/**
 * A modal-looking card centred over the whole screen. The title is always uppercased, the message
 * block and its trailing 16dp gap appear only when message is non-null, and the optional dismiss
 * button sits before the confirm button in the row.
 */
@Composable
private fun AlertPopup(
    title: String,
    message: String?,
    confirmButton: AlertButtonConfig,
    dismissButton: AlertButtonConfig? = null
) {
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // defaultMinSize keeps a very short title with no message from collapsing into a tiny
        // card. The outer padding keeps the card away from the screen edges.
        Surface(
            modifier = Modifier
                .defaultMinSize(64.dp, 64.dp)
                .padding(32.dp),
            color = colorResource(id = R.color.black_dark),
            elevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(32.dp)
            ) {
                Text(
                    text = title.uppercase(),
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                    style = FooterTextStyles.footer
                )
                if (message != null) {
                    Text(
                        text = message,
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                        style = BodyTextStyles.bodySmall
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround
                ) {
                    if (dismissButton != null) {
                        button(
                            text = dismissButton.label,
                            onClick = dismissButton.onClick,
                            shape = RoundedCornerShape(8.dp)
                        )
                    }
                    // This gap is drawn even when there is no dismiss button, so SpaceAround
                    // always places two items in the row.
                    Spacer(modifier = Modifier.size(16.dp))
                    button(
                        text = confirmButton.label,
                        onClick = confirmButton.onClick,
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            }
        }
    }
}

/**
 * Fills all the space it is given and pins the icon to the top-end corner. It is meant to be
 * layered over other content in a Box, not placed inside a normal column flow.
 */
@Composable
fun HelpButton(
    onHelpClicked: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopEnd
    ) {
        iconButtonResource(
            icon = R.drawable.ic_help_white_24dp,
            onClick = onHelpClicked,
            modifier = Modifier.padding(8.dp),
            tint = colorResource(id = R.color.mastodon_purple_light)
        )
    }
}
