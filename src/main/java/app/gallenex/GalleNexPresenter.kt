/*
 * Drives a Compose screen for creating or editing a magazine, with title and description fields, a
 * private toggle and a publish button, all reading and writing state held in GalleNexViewModel.
 * The companion builds the launch intents, and createPresenter seeds the view model from the
 * intent extras before anything is composed. The composables read `viewModel` directly, so they
 * must not run before createPresenter assigns it. Publishing goes through a view-model callback
 * that either shows an error or returns the magazine id and add-to-home flag to the caller and
 * finishes the activity. Leaving with text entered first asks for confirmation in a discard
 * dialog.
 */
package app.gallenex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import app.ui.images.AvatarImageWithUserBadge
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposePresenter
import com.flipboard.composeBridge.PresenterType
import app.ui.button.CreateMagazineIconButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import ads2.DialogBuilders
import extras.IntentExtras as NavFromExtras
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ui.textview.FontFamilies.BodyTextStyles
import ui.textview.FontFamilies
import theme.AppTypography.HeadingTextStyles
import app.prefs.ViewUtils
import ads.reporting.UsageEventFactory

/**
 * The activity scopes the view model, receives the publish result through setResult and finish,
 * and serves as the context for the discard dialog.
 */
class GalleNexPresenter(private val activity: ComponentActivity) :
    ComposePresenter {

    /**
     * Assigned only in createPresenter. Composing a presenter built directly with the constructor
     * throws UninitializedPropertyAccessException on the first read.
     */
    private lateinit var viewModel: GalleNexViewModel

    @Composable
    override fun ContentView() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top bar
            TopBar()

            // Content area: takes remaining space
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // The inner column takes weight 1f, so the top and bottom bars keep their natural
                // heights and the fields fill whatever space is left.
                Content()
            }

            BottomBar()
        }

        // System back is intercepted only while either field holds text, the same test
        // onNavigateUp uses. With both fields empty, back falls through to default handling and
        // closes without a prompt. This uses isNotEmpty, so a title of only spaces still counts as
        // input here, while publishing uses isNotBlank.
        val enabled = viewModel.getTitleState().text.isNotEmpty() || viewModel.getDescriptionState().text.isNotEmpty()
        BackHandler(enabled = enabled) {
            onDiscardRequested()
        }
    }

    @Composable
    private fun TopBar() {
        val context = LocalContext.current
        // isNotBlank, so a title of "   " gives false and keeps the publish button disabled even
        // though the back handler treats it as input.
        val hasTitle = viewModel.getTitleState().text.isNotBlank()
        val busy = viewModel.isBusy()

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
        ) {
            // Both buttons are disabled while the view model is busy
            CreateMagazineIconButton(
                icon = Icons.Outlined.ArrowBack,
                onClick = { onNavigateUp() },
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                enabled = !busy,
            )
            // Publish is enabled only when the title is non-blank and the view model is not busy.
            // `context` is captured here and later used for the error message.
            CreateMagazineIconButton(
                icon = Icons.Filled.Check,
                onClick = { onPublishClicked(context) },
                enabled = hasTitle && !busy,
                color = colorResource(com.flipboard.ui.core.R.color.text_primary)
            )
        }
    }

    @Composable
    private fun Content() {
        val currentUser = viewModel.getAuthorName()
        // remember keeps the same FocusRequester instances across recompositions, so the
        // title-to-description focus link and the initial focus request keep targeting the
        // attached fields.
        val focusTitleRequester = remember { FocusRequester() }
        val focusDescriptionRequester = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current

        LazyColumn(
            Modifier
                .fillMaxSize()
        ) {
            // Stable item keys keep each field's state tied to its item when the LazyColumn
            // recomposes.
            item(key = "nameInput") {
                // Magazine title
                TextField(
                    value = viewModel.getTitleState(),
                    onValueChange = { viewModel.setTitleState(it) },
                    modifier = Modifier
                        .focusRequester(focusTitleRequester)
                        .onKeyEvent { keyEvent ->
                            if (keyEvent.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // A hardware Enter in the single-line title moves focus to the
                                // description. Returning true consumes the event so the field does
                                // not process it.
                                focusDescriptionRequester.requestFocus()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = FontFamilies.title,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(
                            com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis
                        ),
                        backgroundColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    placeholder = {
                        Text(
                            text = stringResource(R.string.magazine_name_hint),
                            color = colorResource(com.flipboard.ui.core.R.color.magazine_flag_transparent_white)
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = { focusDescriptionRequester.requestFocus() }
                    ),
                    singleLine = true,
                )
            }
            // Unlike the title, the description allows up to 20 lines and ends input with
            // ImeAction.Done instead of Next.
            item(key = "descriptionInput") {
                // Magazine description
                TextField(
                    value = viewModel.getDescriptionState(),
                    onValueChange = { viewModel.setDescriptionState(it) },
                    modifier = Modifier
                        .focusRequester(focusDescriptionRequester)
                        .onKeyEvent { keyEvent ->
                            if (keyEvent.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // A hardware Enter in the description hides the soft keyboard and
                                // is consumed, so it does not reach the text field. The soft
                                // keyboard's Done action does the same through keyboardActions.
                                keyboardController?.hide()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = HeadingTextStyles.body,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(
                            com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis
                        ),
                        backgroundColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    placeholder = {
                        Text(
                            text = stringResource(R.string.magazine_description_prompt),
                            color = colorResource(com.flipboard.ui.core.R.color.magazine_flag_transparent_white)
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { keyboardController?.hide() }
                    ),
                    maxLines = 20,
                )
            }
            item(key = "userAvatar") {
                Row(
                    Modifier.padding(horizontal = 16.dp)
                ) {
                    // The badge size is fixed at 32dp. The name and image come from the view
                    // model, not from the signed-in user value used in the byline.
                    AvatarImageWithUserBadge(
                        sizeDp = 32.dp,
                        user = viewModel.getAvatarName(false),
                        imageUrl = viewModel.getAvatarUrl()
                    )
                }
            }

            item(key = "byLine") {
                // `currentUser` is substituted into the byline resource, and the colour span below
                // is located by searching for that name inside the formatted result.
                val baseString = stringResource(R.string.toc_magazine_byline, currentUser)

                // Secondary color for the whole string, primary color for currentUser
                val userStart = baseString.indexOf(currentUser)
                // The end is the start plus the name's length. For example, if the formatted
                // string were "by User", userStart is 3 and userEnd is 3 + 4 = 7.
                val userEnd = currentUser.length + userStart
                // Only the span over the name overrides the colour, to text_primary. The rest of
                // the string uses the Text's tertiary colour.
                val performersHighlighted = AnnotatedString(
                    baseString,
                    listOf(
                        AnnotatedString.Range(
                            SpanStyle(
                                color = colorResource(com.flipboard.ui.core.R.color.text_primary)
                            ),
                            userStart,
                            userEnd
                        )
                    )
                )

                Spacer(modifier = Modifier.height(16.dp))
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    Text(
                        text = performersHighlighted,
                        color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
                        style = BodyTextStyles.secondary
                    )
                }
            }
        }

        // Keyed on Unit, this runs once when Content enters composition. The title gets focus when
        // the screen opens but is not refocused on later recompositions.
        LaunchedEffect(Unit) {
            focusTitleRequester.requestFocus()
        }
    }

    @Composable
    private fun BottomBar() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // Row 1: Private Magazine toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { toggleMagazineVisibility() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = stringResource(R.string.magazine_private),
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                    style = HeadingTextStyles.label
                )
                // Both the row click and the switch route through setMagazinePrivate. The switch
                // shows viewModel.isPrivate(), so it moves only when that state changes.
                Switch(
                    checked = viewModel.isPrivate(),
                    onCheckedChange = { setMagazinePrivate(it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorResource(R.color.brand_red),
                    )
                )
            }

            Spacer(Modifier.height(4.dp))
            // Divider between Private Magazine controls and the hint
            Divider(
                modifier = Modifier.fillMaxWidth(),
                thickness = 1.dp
            )
            Spacer(Modifier.height(12.dp))

            // Row 2: Creation hint text
            Text(
                text = stringResource(R.string.magazine_creation_hint),
                color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
                style = HeadingTextStyles.caption
            )
        }
    }

    private fun toggleMagazineVisibility() {
        // Flips the current view-model value, so each tap on the row alternates private and
        // public.
        setMagazinePrivate(!viewModel.isPrivate())
    }

    private fun setMagazinePrivate(isPrivate: Boolean) {
        viewModel.setPrivate(isPrivate)
    }

    private fun onPublishClicked(context: Context) {
        // The outcome arrives asynchronously through the callback as either a magazine or a
        // throwable. It is handled in onPublishResult.
        viewModel.publish(
            publishResultCallback = { magazine, e ->
                // Handle publish result
                onPublishResult(context = context, magazine = magazine, e = e)
            }
        )
    }

    /**
     * An error takes precedence and leaves the screen open. If both the magazine and the error are
     * null, nothing happens and the screen stays as it is.
     */
    private fun onPublishResult(context: Context, magazine: Magazine?, e: Throwable?) {
        if (e != null) {
            ViewUtils.showError(context, R.string.compose_upload_failed_title)
        } else if (magazine != null) {
            // The result uses the same "magazine_id" and "add_to_home" keys that createPresenter
            // and createIntent use for input.
            val resultIntent = Intent().apply {
                // Result data: the magazine ID and the add-to-home flag
                putExtra("magazine_id", magazine.remoteid)
                // This echoes back the add-to-home flag seeded from the launch intent. It defaults
                // to false when the intent did not carry it.
                putExtra("add_to_home", viewModel.getAddToHome())
            }
            // The result is set before finish so it is attached when the activity closes.
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.finish()
        }
    }

    /**
     * The Nothing? return type admits only null, so this always returns null.
     */
    fun getInitialStep(): Nothing? {
        return null
    }

    private fun onDiscardRequested() {
        showDiscardDialog()
    }

    /**
     * This applies the same non-empty test as the BackHandler, so the toolbar back button and
     * system back prompt in the same cases.
     */
    private fun onNavigateUp() {
        if (viewModel.getTitleState().text.isNotEmpty() ||
            viewModel.getDescriptionState().text.isNotEmpty()
        ) {
            showDiscardDialog()
        } else {
            // If no meaningful inputs, just close
            activity.finish()
        }
    }

    private fun showDiscardDialog() {
        // Confirming finishes the activity without saving. Cancelling runs onDiscardCancelled,
        // which does nothing, so the user stays on the screen with their input intact.
        DialogBuilders.withTitle(AlertDialogBuilder(activity), R.string.magazine_editing_discard_changes_prompt)
            .setMessage(R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(R.string.verify_email_data_loss_confirm_button) { _, _ -> onDiscardConfirmed() }
            .setNegativeButton(R.string.cancel_button) { _, _ -> onDiscardCancelled() }
            .show()
    }

    private fun onDiscardConfirmed() {
        activity.finish()
    }

    private fun onDiscardCancelled() {
        // Remain on page
    }

    companion object {
        fun createPresenter(activity: ComponentActivity, intent: Intent): GalleNexPresenter {
            val presenter = GalleNexPresenter(activity)
            // The view model is obtained from the activity's ViewModelProvider and assigned before
            // any other step, because every following line reads `presenter.viewModel`.
            presenter.viewModel = ViewModelProvider(activity)[GalleNexViewModel::class.java]

            // Initialize view model state from intent if provided
            presenter.viewModel.setNavFrom(NavFromExtras.getNavFrom(intent))

            // Edit mode is chosen only by the presence of "magazine_id". createEditIntent always
            // sets it and createIntent never does.
            val magazineId = intent.getStringExtra("magazine_id")
            if (magazineId != null) {
                val user = FlipboardManager.get().user
                // The lookup may yield null, as the safe calls below allow. In that case the title
                // and description start empty.
                val magazine = user.getMagazine(magazineId)

                presenter.viewModel.setMagazine(magazine)

                // A collapsed selection at the text's length puts the cursor at the end. For
                // example, the title "Travel" gives TextRange(6), and a null title gives
                // TextRange(0).
                presenter.viewModel.setTitleState(
                    TextFieldValue(
                        magazine?.title ?: "",
                        selection = TextRange(magazine?.title?.length ?: 0)
                    )
                )
                presenter.viewModel.setDescriptionState(
                    TextFieldValue(
                        magazine?.description ?: "",
                        selection = TextRange(magazine?.description?.length ?: 0)
                    )
                )
                // Private is the inverse of visible. If isMagazineVisible() returns true, private
                // is false; if it returns false, or the magazine is null, `!= true` makes private
                // true.
                presenter.viewModel.setPrivate(magazine?.isMagazineVisible() != true)
            }

            // createIntent may store a null "section_id". getStringExtra then returns null and the
            // referrer and section are left unset.
            val sectionId = intent.getStringExtra("section_id")
            if (sectionId != null) {
                // The section id doubles as the usage referrer, which is logged at the end of this
                // method.
                presenter.viewModel.setUsageReferrer(sectionId)

                val section = FlipboardManager.get().user.getSectionById(sectionId)
                presenter.viewModel.setSection(section)
            }

            // On API 33 and above, the typed getSerializableExtra is used. Older versions use the
            // deprecated overload with a safe cast, so a missing or mismatched value becomes null.
            presenter.viewModel.setNavMethod(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getSerializableExtra("nav_method", UsageEvent.MethodEventData::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getSerializableExtra("nav_method") as? UsageEvent.MethodEventData
                }
            )

            // Defaults to false when absent. createEditIntent never sets it, so edit sessions
            // always start with false.
            val addToHome = intent.getBooleanExtra("add_to_home", false)
            presenter.viewModel.setAddToHome(addToHome)

            // Logged once per presenter creation. It runs after the referrer and nav data are set
            // so the event includes them.
            UsageEventFactory.logGalleNex(
                presenter.viewModel.getUsageSource(),
                null,
                presenter.viewModel.getUsageReferrer()
            )

            return presenter
        }

        fun createIntent(
            context: Context,
            addToHome: Boolean,
            navFrom: String,
            sectionId: String?
        ): Intent {
            // Both factory methods target the same presenter type. Create or edit mode is decided
            // later in createPresenter, only by whether "magazine_id" is present.
            return ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit).apply {
                NavFromExtras.putNavFrom(this, navFrom)
                putExtra("add_to_home", addToHome)
                putExtra("section_id", sectionId)
            }
        }

        fun createEditIntent(
            context: Context,
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
        ): Intent {
            return ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit).apply {
                NavFromExtras.putNavFrom(this, navFrom)
                putExtra("section_id", section.sectionId)
                putExtra("magazine_id", magazine.remoteid)
                // The nav method travels as a Serializable and is read back in createPresenter
                // through the version-dependent getSerializableExtra branch.
                putExtra("nav_method", navMethod)
            }
        }
    }
}
