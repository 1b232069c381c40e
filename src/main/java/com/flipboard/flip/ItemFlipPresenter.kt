/*
 * Runs the screen flow for flipping a piece of content into a magazine. The companion builds
 * launch intents, and `fromIntent` reads one back: it checks and classifies the incoming content,
 * then seeds three activity-scoped view models. `ContentView` then shows the magazine,
 * content/caption or URL screen according to the flip view model's `screen` state. Camera, gallery
 * and magazine-picker results come back through activity result launchers registered at
 * construction, so the presenter must be created before the activity starts. A finished or failed
 * publish ends in a toast, and success also finishes the activity.
 */
package com.flipboard.flip

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.URLUtil
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.core.content.IntentCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposePresenter
import com.flipboard.composeBridge.PresenterType
import com.flipboard.flip.CreateFlipViewModel.Screen
import ads2.SignInManager
import core.UrlUtils
import app.gallenex.GalleNexPresenter
import dialog.FLAlertDialog
import extras.IntentExtras
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.TopicItemType2 as LoginOptions
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import app.mentions.MentionsViewModel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.prefs.ViewUtils
import ads.reporting.UsageEventFactory

class ItemFlipPresenter(
    private val activity: FlipboardActivity,
) : ComposePresenter {

    /**
     * All three view models are scoped to the hosting activity and created lazily on first access.
     * They outlive configuration changes, and the setup done in `fromIntent` is the state the
     * composables later read.
     */
    private val flipViewModel: CreateFlipViewModel by activity.viewModels()
    private val mentionsViewModel: MentionsViewModel by activity.viewModels()
    private val magazinePickerViewModel: MagazinePickerViewModel by activity.viewModels()

    /**
     * `TakePicture` only reports a success flag and writes the photo to the uri passed to
     * `launch`. The callback therefore reads that uri back from `flipViewModel.imageUri`, which
     * `startCameraAction` stores before launching.
     */
    private val cameraLauncher = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // Once we've retrieved a photo, upload it.
            flipViewModel.imageUri?.let { uri ->
                processImage(uri, enableProcessDelay = true)

                // After initiating the upload, clear the temporary image uri used by the camera.
                flipViewModel.setImageUri(null)
            }
        } else {
            // In the event the user cancelled the capture, silently ignore the action.
            flipViewModel.clearStatus()
        }
    }

    /**
     * `GetContent` yields null when the user backs out of the picker. Unlike the camera path,
     * nothing is reset in that case.
     */
    private val galleryLauncher = activity.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Once we've retrieved a photo, upload it.
            processImage(uri)
        }
    }

    /**
     * The magazine reload runs for every result, cancellations included. A flip is submitted only
     * when the result carries a "magazine_id" extra that matches a magazine the picker view model
     * can find; otherwise nothing more happens.
     */
    private val magazinePickerLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // A new magazine may have been created meanwhile, so reload the magazines.
        magazinePickerViewModel.reloadMagazines()

        // In the event a magazine is returned, flip the content into it.
        result.data?.getStringExtra("magazine_id")?.let { magazineId ->
            magazinePickerViewModel.findMagazineByRemoteId(magazineId)?.let { foundMagazine ->
                flipViewModel.submitContentForFlip(
                    foundMagazine,
                    mentionsViewModel.value.value,
                    ::onComplete,
                )
            }
        }
    }

    /**
     * Re-syncs the current user on every start, including when the activity comes back from the
     * login screen launched by `SelectMagazine`.
     */
    override fun lifecycleObserver(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                flipViewModel.syncCurrentUser()
            }
        }
    }

    @Composable
    override fun ContentView() {
        val keyboardController = LocalSoftwareKeyboardController.current
        val currentScreen by flipViewModel.screen.collectAsState()
        val isLoading by flipViewModel.isLoading.collectAsState()
        // `remember` has no keys, so both flags are read once per composition. Later changes in
        // the view model do not switch the layout mode.
        val hasPresetContent = remember { flipViewModel.hasPresetContent }
        val showContentFirst = remember { flipViewModel.showContentFirst }

        // There are two layouts. Without `showContentFirst`, a single crossfade swaps whole
        // screens, and `AddCaption` draws nothing. With it, each screen sits in its own visibility
        // block, so the content screen stays composed while moving between `SelectContent` and
        // `AddCaption`.
        if (!showContentFirst) {
            Crossfade(
                targetState = currentScreen,
                animationSpec = tween(600),
                label = "item flip content animation",
            ) { screen ->
                when (screen) {
                    Screen.SelectMagazines -> SelectMagazine(onBackPressed = ::handleOnBackPressed)
                    // `false` means not in caption mode. The content can only be changed when the
                    // view model had no preset content.
                    Screen.SelectContent -> SelectFlipContent(false, !hasPresetContent, isLoading) {
                        keyboardController?.hide()
                        handleOnBackPressed()
                    }
                    Screen.SelectUrl -> SelectUrlContent(onBackPressed = ::handleOnBackPressed)
                    Screen.AddCaption -> {}
                }
            }
        } else {
            AnimatedVisibility(
                visible = currentScreen == Screen.SelectMagazines,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600)),
            ) {
                SelectMagazine(onBackPressed = ::handleOnBackPressed)
            }

            AnimatedVisibility(
                visible = currentScreen == Screen.SelectContent || currentScreen == Screen.AddCaption,
                enter = if (currentScreen == Screen.SelectContent) {
                    fadeIn(tween(600))
                } else {
                    // The lambda returns the full width, so the caption step slides in from one
                    // whole screen-width to the right.
                    slideInHorizontally(tween(600)) { it } + fadeIn(tween(600))
                },
                exit = if (currentScreen == Screen.SelectContent) {
                    fadeOut(tween(600))
                } else {
                    slideOutHorizontally(tween(600)) { it } + fadeOut(tween(600))
                },
            ) {
                SelectFlipContent(currentScreen == Screen.AddCaption, !hasPresetContent, isLoading) {
                    keyboardController?.hide()
                    handleOnBackPressed()
                }
            }

            AnimatedVisibility(
                visible = currentScreen == Screen.SelectUrl,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600)),
            ) {
                SelectUrlContent(onBackPressed = ::handleOnBackPressed)
            }
        }

        // Routes the system back gesture through the same step-by-step navigation as the on-screen
        // back buttons.
        BackHandler { handleOnBackPressed() }
    }

    @Composable
    fun SelectFlipContent(
        isAddingCaption: Boolean,
        canChangeContent: Boolean,
        isLoading: Boolean,
        onBackPressed: () -> Unit,
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current
        val itemState by flipViewModel.itemState.collectAsState()
        val mentions by mentionsViewModel.mentions.collectAsState(initial = emptyList())
        val caption = mentionsViewModel.value.value

        // The arguments are positional and must follow `FlipContentScreen`'s parameter order. The
        // lambdas cover, in order: the placeholder, text changes, mention picks, taps on the
        // caption, gallery, camera, add-from-link, back, clearing status, and the primary action.
        FlipContentScreen(
            itemState,
            flipViewModel.targetServiceId,
            isAddingCaption,
            flipViewModel.canPost(caption),
            flipViewModel.isCameraAvailable(activity),
            mentionsViewModel.mentionsEnabled,
            flipViewModel.currentUserAvatar(),
            flipViewModel.currentUserDisplayName("flipboard"),
            mentions,
            canChangeContent,
            isLoading,
            {
                // Caption mode uses the with-image placeholder. A non-default target service gets
                // a "post on service" text formatted with the user name. The default service gets
                // null.
                if (isAddingCaption) {
                    activity.getString(R.string.flip_compose_caption_placeholder_with_image_text)
                } else if (flipViewModel.targetServiceId != "flipboard") {
                    activity.getString(
                        R.string.social_action_post_on_service_format,
                        flipViewModel.currentUserName,
                    )
                } else {
                    null
                }
            },
            mentionsViewModel.textFieldValue.value,
            caption,
            { newValue ->
                mentionsViewModel.updateText(newValue)
                // The text change is forwarded to the mentions view model, and the same value is
                // returned unchanged to the screen.
                newValue
            },
            { mention ->
                // Insert the selected mention into the caption.
                mentionsViewModel.addMention(mention)
            },
            {
                // A tap asks for focus only when the caption is not already focused, which avoids
                // repeated focus requests.
                if (!caption.isFocused) {
                    mentionsViewModel.requestFocus()
                }
            },
            ::startGalleryAction,
            ::startCameraAction,
            flipViewModel::onAddFromLinkClicked,
            onBackPressed,
            flipViewModel::clearStatus,
            {
                // In content mode the primary action publishes into the currently selected
                // magazine with the caption. In caption mode it only confirms the caption and
                // returns the flow.
                if (!isAddingCaption) {
                    flipViewModel.submitContentForFlip(
                        magazinePickerViewModel.selectedMagazine,
                        caption,
                        ::onComplete,
                    )
                } else {
                    keyboardController?.hide()
                    flipViewModel.onCaptionDone()
                    // A caption of only whitespace, such as "   ", is cleared so that no blank
                    // caption is kept.
                    if (caption.text.isBlank()) {
                        mentionsViewModel.clearText()
                    }
                }
            },
        )
    }

    @Composable
    fun SelectMagazine(onBackPressed: () -> Unit) {
        val magazines by magazinePickerViewModel.magazines.collectAsState()
        val caption = mentionsViewModel.value.value

        SelectMagazinesScreen(
            magazinePickerViewModel.sortType,
            magazines,
            flipViewModel.currentUserDisplayName("flipboard"),
            flipViewModel.currentUserAvatar(),
            caption,
            magazinePickerViewModel::onSearchChanged,
            magazinePickerViewModel::updateSortType,
            { selectedMagazine ->
                // Flip straight into the magazine when allowed, otherwise just select it.
                if (flipViewModel.isMagazineAllowed(selectedMagazine)) {
                    // Allowed magazines are flipped into directly with the current caption, and
                    // `onComplete` then closes the screen. Otherwise the magazine is only recorded
                    // as selected.
                    flipViewModel.submitContentForFlip(
                        selectedMagazine,
                        mentionsViewModel.value.value,
                        ::onComplete,
                    )
                } else {
                    flipViewModel.selectMagazine(selectedMagazine)
                }
            },
            {
                // Signed-out users must log in before the magazine picker opens. A failed or
                // cancelled login leaves the user on this screen with nothing launched.
                if (!SignInManager.isLoggedIn()) {
                    AccountLoginActivity.startForResult(
                        activity,
                        flipViewModel.navFrom,
                        LoginOptions(null),
                        onResult = { loginResult ->
                            // Only continue when the login was successful.
                            if (loginResult.isSuccess) {
                                launchSectionPicker()
                            }
                        },
                    )
                } else {
                    launchSectionPicker()
                }
            },
            { flipViewModel.onNextClicked() },
            { mentionsViewModel.clearText() },
            onBackPressed,
        )
        // The dialog is composed next to the magazine list, so it can appear over it whenever the
        // view model flags that email verification is needed.
        ResendEmailDialog()
    }

    @Composable
    fun SelectUrlContent(onBackPressed: () -> Unit) {
        SelectUrlContentScreen(flipViewModel::onWebsiteSelectionComplete, onBackPressed)
    }

    @Composable
    private fun ResendEmailDialog() {
        // Both buttons reset the flag that controls visibility. Confirming also asks for the
        // verification email to be sent again, and a missing email is formatted as an empty
        // string.
        AnimatedVisibility(visible = flipViewModel.needsEmailVerification) {
            FLAlertDialog(
                confirmButtonText = stringResource(R.string.verify_email_resend_email_button),
                dismissButtonText = stringResource(R.string.cancel_button),
                onDismissRequest = {
                    flipViewModel.setNeedsEmailVerification(false)
                },
                onConfirm = {
                    flipViewModel.setNeedsEmailVerification(false)
                    flipViewModel.resendEmailVerification()
                },
                title = { Text(text = stringResource(R.string.verify_email_title)) },
                text = {
                    Text(
                        text = stringResource(
                            R.string.confirm_email_follow_up_completion_alert_message,
                            flipViewModel.currentUserEmail() ?: "",
                        )
                    )
                },
            )
        }
    }

    companion object {
        /**
         * Create an intent to launch the Flip presenter from a new compose item action.
         */
        fun newComposeIntent(
            context: Context,
            fromSection: Section,
            navFrom: String,
        ): Intent {
            // Marks the intent as a new compose item so it passes `fromIntent`'s content check
            // without any content. It also skips magazine selection and preselects the origin
            // section's magazine by its remote id.
            return ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
                IntentExtras.putSection(this, fromSection)
                IntentExtras.putNavFrom(this, navFrom)
                putExtra(EXTRA_IS_NEW_COMPOSE_ITEM, true)
                putExtra(EXTRA_SKIP_MAGAZINE_SELECTION, true)
                putExtra(EXTRA_TARGET_SERVICE_ID, fromSection.targetServiceId)
                putExtra(EXTRA_SELECTED_MAGAZINE_ID, fromSection.remoteId)
            }
        }

        /**
         * Create an intent to launch the Flip presenter from a reflip action.
         */
        fun reflipIntent(
            context: Context,
            fromSection: Section?,
            reflipItem: FeedItem,
            isNavFromItemPromoted: Boolean,
            referenceLink: String?,
            targetServiceId: String?,
            skipMagazineSelection: Boolean,
            itemThumbnail: String?,
            itemTitle: String?,
            flipAttributionAvatar: String?,
            flipAttributionName: String?,
            itemAttributionName: String?,
            itemType: String?,
            itemText: String?,
            itemSocialId: String?,
            service: String?,
            dateCreated: Long,
            navFrom: String,
        ): Intent {
            val newIntent = ComposeBridgeActivity.createIntent(
                context,
                PresenterType.ItemFlip,
            ).apply {
                IntentExtras.putSection(this, fromSection)
                IntentExtras.putFeedItem(this, reflipItem)
                IntentExtras.putNavFrom(this, navFrom)
                // True for every section whose target service is not the default one, including a
                // null section, since null compared against the literal is also unequal.
                val allowFlipIntoOriginSection = fromSection?.targetServiceId != "flipboard"
                putExtra(EXTRA_ALLOW_FLIP_INTO_ORIGIN_SECTION, allowFlipIntoOriginSection)
                putExtra(EXTRA_SKIP_MAGAZINE_SELECTION, skipMagazineSelection)
                putExtra(EXTRA_IS_NAV_FROM_ITEM_PROMOTED, isNavFromItemPromoted)
                putExtra(EXTRA_TARGET_SERVICE_ID, targetServiceId)
                putExtra(EXTRA_ITEM_REFERENCE_LINK, referenceLink)
                putExtra(EXTRA_ITEM_THUMBNAIL, itemThumbnail)
                putExtra(EXTRA_ITEM_TITLE, itemTitle)
                putExtra(EXTRA_FLIP_AVATAR_URL, flipAttributionAvatar)
                putExtra(EXTRA_FLIP_ATTRIBUTION_NAME, flipAttributionName)
                putExtra(EXTRA_ITEM_SOURCE_NAME, itemAttributionName)
                putExtra(EXTRA_ITEM_TYPE, itemType)
                putExtra(EXTRA_ITEM_TEXT, itemText)
                putExtra(EXTRA_ITEM_SOCIAL_ID, itemSocialId)
                putExtra(EXTRA_ITEM_SERVICE, service)
                // Read back with `Long.MIN_VALUE` as the fallback, so a missing value can be told
                // apart from any real timestamp.
                putExtra(EXTRA_DATE_CREATED, dateCreated)
            }
            return newIntent
        }

        /**
         * Create an intent to launch the Flip presenter to share a web page.
         */
        fun shareIntent(
            context: Context,
            url: String,
            fromSection: Section?,
            navFrom: String,
            referUrl: String?,
        ): Intent {
            return ComposeBridgeActivity.createIntent(
                context,
                PresenterType.ItemFlip,
            ).apply {
                // Uses the same plain-text type and `EXTRA_TEXT` layout as an external share, so
                // `fromIntent` parses it through the shared-text path, including share-link
                // unwrapping.
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
                putExtra(EXTRA_REFER_URL, referUrl)
                IntentExtras.putSection(this, fromSection)
                IntentExtras.putNavFrom(this, navFrom)
            }
        }

        /**
         * Create an ItemFlipPresenter from an Intent, routing by intent data.
         */
        fun fromIntent(
            activity: FlipboardActivity,
            intent: Intent,
        ): ItemFlipPresenter? {
            val isNewComposeItem = intent.getBooleanExtra(EXTRA_IS_NEW_COMPOSE_ITEM, false)
            val reflipReferenceLink = intent.getStringExtra(EXTRA_ITEM_REFERENCE_LINK)
            // The stream uri is kept as a string so that it can compete with the other sources as
            // a reference link.
            val imageUri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.toString()
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)

            // A shared share link carries the actual url in its "url" query parameter; the share
            // link itself is kept as the referrer.
            var sharedUrl: String? = null
            var shareLink: String? = null
            if (sharedText != null) {
                val httpUrl = UrlUtils.extractUrl(sharedText.trim())?.toHttpUrlOrNull()
                if (httpUrl != null &&
                    httpUrl.host == "share.example" &&
                    httpUrl.encodedPath.startsWith(activity.getString(R.string.share_link_path_prefix))
                ) {
                    // A share link without a "url" parameter leaves `sharedUrl` null, but the
                    // share link is still kept as the attribution source.
                    sharedUrl = httpUrl.queryParameter("url")
                    shareLink = httpUrl.toString()
                } else {
                    sharedUrl = httpUrl?.toString()
                }
            }

            // Validate we have an intent to start flip. In situations where processing fails,
            // short circuit to an error message.
            if (!isNewComposeItem && reflipReferenceLink == null && imageUri == null && sharedUrl == null) {
                ViewUtils.showActivityToast(activity, R.string.flip_error_generic)
                return null
            }

            val referenceLink: String?
            val contentMode: String?

            when {
                // Precedence is a stream image, then a shared url, then the reflip extras. A
                // stream only counts when the MIME type starts with "image". For example, a stream
                // with type "text/plain" plus url text is treated as web content.
                imageUri != null && intent.type?.startsWith("image") == true -> {
                    contentMode = EXTRA_ITEM_IMAGE_CONTENT_MODE
                    referenceLink = imageUri
                }
                sharedUrl != null -> {
                    contentMode = EXTRA_ITEM_WEB_CONTENT_MODE
                    referenceLink = sharedUrl
                }
                else -> {
                    contentMode = intent.getStringExtra(EXTRA_ITEM_TYPE)
                    referenceLink = intent.getStringExtra(EXTRA_ITEM_REFERENCE_LINK)
                }
            }

            // Local content must be handed over through a content provider; other local
            // schemes (such as file urls) are not processed.
            if (referenceLink != null &&
                !URLUtil.isNetworkUrl(referenceLink) &&
                Uri.parse(referenceLink).scheme != ContentResolver.SCHEME_CONTENT
            ) {
                ViewUtils.showActivityToast(activity, R.string.flip_error_generic)
                return null
            }

            // A missing nav source is treated as a launch from another app. A usage event is
            // submitted for it, and "other_app" is stored as the nav source.
            val navFrom = IntentExtras.getNavFrom(intent)
            if (navFrom == null) {
                UsageEventFactory.create(null, null, "other_app").submit()
            }

            return ItemFlipPresenter(activity).apply {
                val section = IntentExtras.getSection(intent)
                flipViewModel.setSection(section)
                flipViewModel.setFeedItem(IntentExtras.getFeedItem(intent))
                flipViewModel.setNavFrom(navFrom ?: "other_app")
                flipViewModel.setFromSuggestion(
                    intent.getBooleanExtra(EXTRA_IS_NAV_FROM_ITEM_PROMOTED, false),
                )
                flipViewModel.setAttributionSource(
                    shareLink ?: intent.getStringExtra(EXTRA_REFER_URL),
                )

                // Any reference link turns on captions. By the earlier check, a non-network link
                // here can only be a content uri, so it goes straight to the image upload.
                if (referenceLink != null) {
                    flipViewModel.setCaptionEnabled(true)

                    if (!URLUtil.isNetworkUrl(referenceLink)) {
                        // Content is a local file url; process it as an image.
                        processImage(Uri.parse(referenceLink))
                    } else {
                        // Initialize the flip view model with flip target info.
                        flipViewModel.initialize(
                            referenceLink = referenceLink,
                            thumbnailUrl = intent.getStringExtra(EXTRA_ITEM_THUMBNAIL),
                            socialTitle = intent.getStringExtra(EXTRA_ITEM_TITLE),
                            socialAvatarUrl = intent.getStringExtra(EXTRA_FLIP_AVATAR_URL),
                            socialName = intent.getStringExtra(EXTRA_FLIP_ATTRIBUTION_NAME),
                            original = intent.getStringExtra(EXTRA_ITEM_SOURCE_NAME),
                            itemType = contentMode,
                            socialText = intent.getStringExtra(EXTRA_ITEM_TEXT),
                            socialId = intent.getStringExtra(EXTRA_ITEM_SOCIAL_ID),
                            socialService = intent.getStringExtra(EXTRA_ITEM_SERVICE),
                            dateCreated = intent.getLongExtra(EXTRA_DATE_CREATED, Long.MIN_VALUE),
                        )
                    }
                }

                // Only `newComposeIntent` sets a selected magazine id. The origin section's id and
                // the allow flag, which defaults to true when absent, let the picker decide
                // whether the origin magazine may be offered.
                magazinePickerViewModel.applyOriginAndPreselection(
                    intent.getStringExtra(EXTRA_SELECTED_MAGAZINE_ID),
                    section?.remoteId,
                    intent.getBooleanExtra(EXTRA_ALLOW_FLIP_INTO_ORIGIN_SECTION, true),
                )

                // Falls back to the default service id. The same value goes to both view models so
                // that publishing and mention lookup target the same service.
                val targetServiceId = intent.getStringExtra(EXTRA_TARGET_SERVICE_ID) ?: "flipboard"
                flipViewModel.setTargetServiceId(targetServiceId)

                // Moves the flow straight to the content step for intents that already fix the
                // magazine.
                if (intent.getBooleanExtra(EXTRA_SKIP_MAGAZINE_SELECTION, false)) {
                    flipViewModel.enableContentStep()
                }

                mentionsViewModel.setRepositoryTarget(targetServiceId)
            }
        }

        /**
         * Intent extra keys shared between the intent builders above and `fromIntent`. A key
         * changed on one side only silently reads back defaults.
         */
        private const val EXTRA_IS_NEW_COMPOSE_ITEM = "isNewComposeItem"
        private const val EXTRA_IS_NAV_FROM_ITEM_PROMOTED = "isNavFromItemPromoted"
        private const val EXTRA_ITEM_REFERENCE_LINK = "referenceLink"
        private const val EXTRA_ALLOW_FLIP_INTO_ORIGIN_SECTION = "allowFlipIntoOriginSection"
        private const val EXTRA_SKIP_MAGAZINE_SELECTION = "skipMagazineSelection"
        private const val EXTRA_REFER_URL = "referUrl"
        private const val EXTRA_FLIP_AVATAR_URL = "flipAttributionAvatar"
        private const val EXTRA_FLIP_ATTRIBUTION_NAME = "flipAttributionName"
        private const val EXTRA_ITEM_THUMBNAIL = "itemThumbnail"
        private const val EXTRA_ITEM_TITLE = "itemTitle"
        private const val EXTRA_ITEM_SOURCE_NAME = "itemAttributionName"
        private const val EXTRA_ITEM_TYPE = "itemType"
        private const val EXTRA_ITEM_TEXT = "itemText"
        private const val EXTRA_ITEM_SOCIAL_ID = "itemSocialId"
        private const val EXTRA_ITEM_SERVICE = "itemService"
        private const val EXTRA_DATE_CREATED = "dateCreated"
        private const val EXTRA_SELECTED_MAGAZINE_ID = "selectedMagazineId"
        private const val EXTRA_TARGET_SERVICE_ID = "targetServiceId"

        /** Item types to use for social items. */
        internal const val EXTRA_ITEM_IMAGE_CONTENT_MODE = "image"
        /**
         * Stored as the item type for shared web urls, while stream images use the image mode.
         */
        private const val EXTRA_ITEM_WEB_CONTENT_MODE = "post"
    }

    /**
     * The upload runs through the flip view model, which handles success itself. Only a failure is
     * reported here. The processing delay is turned on only for camera captures.
     */
    private fun processImage(imageUri: Uri, enableProcessDelay: Boolean = false) {
        flipViewModel.callUploadImage(activity, imageUri, enableProcessDelay) { error ->
            if (error != null) {
                // In the event the image processing failed, tell the user about the problem.
                showNetworkError()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun showNetworkError() {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network or a disconnected one, the user sees the offline message;
        // otherwise the generic flip error is shown.
        val messageId = if (connectivityManager.activeNetworkInfo?.isConnected != true) {
            R.string.flip_error_offline
        } else {
            R.string.flip_error_generic
        }
        ViewUtils.showToast(activity, messageId)
    }

    private fun onComplete(magazineTitle: String?, throwable: Throwable?) {
        // If publishing fails, present a message describing the error.
        if (throwable != null) {
            showNetworkError()
            return
        }
        // A null title still finishes the screen, just without the "flipped into" toast.
        if (magazineTitle != null) {
            ViewUtils.showToastLong(
                activity,
                activity.getString(R.string.flipped_into_format, magazineTitle)
            )
        }

        // Once publish has been completed, close the screen.
        activity.finish()
    }

    private fun handleOnBackPressed() {
        // `navigateBack` returns true when there is no earlier step left, and the activity is then
        // closed.
        if (flipViewModel.navigateBack()) {
            activity.finish()
        }
    }

    /** Launch an activity whose result names the magazine to flip the item into. */
    private fun launchSectionPicker() {
        // Passes the nav source and the origin section's remote id. The chosen magazine returns
        // through `magazinePickerLauncher`.
        val intent = GalleNexPresenter.createIntent(
            activity,
            false,
            flipViewModel.navFrom,
            flipViewModel.section?.remoteId,
        )
        magazinePickerLauncher.launch(intent)
    }

    /** Prompt the user to take a photo using the device's camera. */
    private fun startCameraAction() {
        // Create a temporary uri we can use to store the camera capture.
        val targetUri = flipViewModel.createImageUri(activity) ?: return
        flipViewModel.setImageUri(targetUri)
        // The uri must be stored before launching, because the result callback only receives a
        // success flag.
        cameraLauncher.launch(targetUri)
    }

    /** Launch an activity to select an image from the device's photo gallery. */
    private fun startGalleryAction() {
        // The MIME filter limits the system picker to images of any subtype.
        galleryLauncher.launch("image/*")
    }
}
