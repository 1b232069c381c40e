package com.flipboard.flip

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.MentionsString
import app.flap.FlapApi
import com.flipboard.data.models.Magazine
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiResult
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * The state of flipping an item (a link, an image or another item) into a magazine: the step the
 * user is on, the item being flipped, and the flip itself.
 */
class CreateFlipViewModel(private val flapApi: FlapApi) : ViewModel() {

    /** The steps of flipping. */
    enum class Screen {
        SelectMagazines,
        SelectContent,
        SelectUrl,
        AddCaption,
    }

    private val screenState = MutableStateFlow(Screen.SelectMagazines)
    val screen: StateFlow<Screen> = screenState

    private val loadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = loadingState

    private val itemStateFlow = MutableStateFlow<FlipItem>(FlipItem.EmptyItem)
    val itemState: StateFlow<FlipItem> = itemStateFlow

    /** Whether the screen was opened with the item to flip already given. */
    var hasPresetContent = false
        private set

    /** Whether the flow starts at the content step rather than with the magazines. */
    private var contentStepFirst = false

    /**
     * Whether the content and caption steps are laid over the magazines (rather than taking turns
     * with them): when the flow starts at the content step, or when the item to flip is given and
     * its caption has a step of its own, which returns to the magazines.
     */
    val showContentFirst: Boolean get() = contentStepFirst || captionEnabled

    /** Where the camera writes the photo being taken. */
    var imageUri: Uri? = null
        private set

    var targetServiceId: String = "flipboard"
        private set

    /** The user's name on the target service. */
    var currentUserName: String? = null
        private set

    var navFrom: String = "other_app"
        private set

    var section: Section? = null
        private set

    /** Set when the server refused a flip because the user's email isn't confirmed yet. */
    private var needsEmailVerificationState by mutableStateOf(false)
    val needsEmailVerification: Boolean get() = needsEmailVerificationState

    private var feedItem: FeedItem? = null
    private var fromSuggestion = false
    private var attributionSource: String? = null
    private var captionEnabled = false
    private var selectedMagazine: Magazine? = null

    fun setImageUri(uri: Uri?) {
        imageUri = uri
    }

    fun setTargetServiceId(targetServiceId: String) {
        this.targetServiceId = targetServiceId
        syncCurrentUser()
    }

    fun setNavFrom(navFrom: String) {
        this.navFrom = navFrom
    }

    fun setSection(section: Section?) {
        this.section = section
    }

    fun setFeedItem(feedItem: FeedItem?) {
        this.feedItem = feedItem
    }

    fun setFromSuggestion(fromSuggestion: Boolean) {
        this.fromSuggestion = fromSuggestion
    }

    fun setAttributionSource(attributionSource: String?) {
        this.attributionSource = attributionSource
    }

    fun setCaptionEnabled(captionEnabled: Boolean) {
        this.captionEnabled = captionEnabled
    }

    fun setNeedsEmailVerification(needsEmailVerification: Boolean) {
        needsEmailVerificationState = needsEmailVerification
    }

    /** Starts the flow at the content step. */
    fun enableContentStep() {
        contentStepFirst = true
        screenState.value = Screen.SelectContent
    }

    /** Ends a pending load; an item still loading is dropped. */
    fun clearStatus() {
        loadingState.value = false
        if (itemStateFlow.value == FlipItem.LoadingItem) {
            itemStateFlow.value = FlipItem.EmptyItem
        }
    }

    /** Reads the current user's name on the target service again. */
    fun syncCurrentUser() {
        currentUserName = currentUserDisplayName(targetServiceId)
    }

    fun currentUserAvatar(): String? =
        FlipboardManager.instance.user.getAccountByService("flipboard")?.getProfileImageUrl()

    fun currentUserDisplayName(service: String): String =
        FlipboardManager.instance.user.getAccountByService(service)?.name ?: ""

    fun currentUserEmail(): String? =
        FlipboardManager.instance.user.getAccountByService("flipboard")?.getUserService()?.getEmail()

    fun isCameraAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /** A flip needs something to flip: an item, or at least a caption. */
    fun canPost(caption: MentionsString): Boolean = hasContent() || caption.text.isNotBlank()

    /** A magazine can be flipped into at once when the item to flip is ready. */
    fun isMagazineAllowed(magazine: Magazine): Boolean = hasContent() && !loadingState.value

    /** Picks the magazine to flip into, then asks for the item. */
    fun selectMagazine(magazine: Magazine) {
        selectedMagazine = magazine
        screenState.value = Screen.SelectContent
    }

    fun onNextClicked() {
        screenState.value = if (showContentFirst) Screen.AddCaption else Screen.SelectContent
    }

    fun onCaptionDone() {
        screenState.value = Screen.SelectMagazines
    }

    fun onAddFromLinkClicked() {
        screenState.value = Screen.SelectUrl
    }

    /** The web page picked in the browser step becomes the item to flip. */
    fun onWebsiteSelectionComplete(url: String) {
        initialize(referenceLink = url, itemType = "post")
        screenState.value = Screen.SelectContent
    }

    /**
     * Steps back. Returns true when there is no earlier step, so the screen should close.
     */
    fun navigateBack(): Boolean {
        when (screenState.value) {
            Screen.SelectUrl -> screenState.value = Screen.SelectContent
            Screen.AddCaption -> screenState.value = if (contentStepFirst) Screen.SelectContent else Screen.SelectMagazines
            Screen.SelectContent -> if (contentStepFirst) return true else screenState.value = Screen.SelectMagazines
            Screen.SelectMagazines -> if (contentStepFirst) screenState.value = Screen.SelectContent else return true
        }
        return false
    }

    /** Sets the item to flip from what the launching screen knows of it. */
    fun initialize(
        referenceLink: String,
        thumbnailUrl: String? = null,
        socialTitle: String? = null,
        socialAvatarUrl: String? = null,
        socialName: String? = null,
        original: String? = null,
        itemType: String? = null,
        socialText: String? = null,
        socialId: String? = null,
        socialService: String? = null,
        dateCreated: Long = Long.MIN_VALUE,
    ) {
        hasPresetContent = true
        val sectionId = section?.remoteId ?: ""
        val date = if (dateCreated == Long.MIN_VALUE) 0L else dateCreated
        itemStateFlow.value = when {
            itemType == ItemFlipPresenter.EXTRA_ITEM_IMAGE_CONTENT_MODE || itemType == "status" -> FlipItem.CaptionedFlipItem(
                referenceLink, socialText ?: "", itemType == ItemFlipPresenter.EXTRA_ITEM_IMAGE_CONTENT_MODE,
                socialName ?: "", original ?: "", socialAvatarUrl ?: "", sectionId, socialId ?: "", date,
            )
            socialTitle != null -> FlipItem.ItemPost(
                referenceLink, thumbnailUrl ?: "", socialTitle, socialName ?: "", original ?: "",
                socialAvatarUrl ?: "", sectionId, socialId ?: "", date,
            )
            else -> FlipItem.DomainItem(referenceLink.toHttpUrlOrNull()?.host ?: referenceLink)
        }
        contentUrl = referenceLink
        contentSocialId = socialId
        contentService = socialService
    }

    private var contentUrl: String? = null
    private var contentSocialId: String? = null
    private var contentService: String? = null

    private fun hasContent(): Boolean = contentUrl != null && itemStateFlow.value != FlipItem.LoadingItem

    /** A content uri in the app's cache where the camera can write a photo; null if none can be made. */
    fun createImageUri(context: Context): Uri? = try {
        val directory = File(context.cacheDir, "flip_images").apply { mkdirs() }
        val file = File(directory, "${System.currentTimeMillis()}.jpg")
        FileProvider.getUriForFile(context, context.getString(R.string.share_file_provider_authorities), file)
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Uploads the image at [uri] and makes it the item to flip. [onComplete] gets the error when
     * the upload failed, else null. A camera photo waits a moment so the file is fully written.
     */
    fun callUploadImage(context: Context, uri: Uri, enableProcessDelay: Boolean, onComplete: (Throwable?) -> Unit) {
        hasPresetContent = true
        itemStateFlow.value = FlipItem.LoadingItem
        loadingState.value = true
        viewModelScope.launch {
            try {
                if (enableProcessDelay) {
                    delay(1000)
                }
                val bytes = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: throw IllegalArgumentException("No image at $uri")
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val reserved = when (val result = flapApi.reserveUrl()) {
                    is ApiResult.Success -> result.data.result ?: throw IllegalStateException("No url reserved")
                    is ApiResult.Error -> throw result.error
                }
                val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                val imageUrl = when (val result = flapApi.uploadImage(bounds.outWidth, bounds.outHeight, reserved, bytes.toRequestBody(mimeType.toMediaTypeOrNull()))) {
                    is ApiResult.Success -> result.data.result ?: reserved
                    is ApiResult.Error -> throw result.error
                }
                initialize(referenceLink = imageUrl, itemType = ItemFlipPresenter.EXTRA_ITEM_IMAGE_CONTENT_MODE)
                loadingState.value = false
                onComplete(null)
            } catch (e: Exception) {
                itemStateFlow.value = FlipItem.EmptyItem
                loadingState.value = false
                onComplete(e)
            }
        }
    }

    /**
     * Flips the item, with [caption], into [magazine]. [onComplete] gets the magazine's title, or
     * the error when the flip failed.
     */
    fun submitContentForFlip(magazine: Magazine?, caption: MentionsString, onComplete: (String?, Throwable?) -> Unit) {
        if (magazine == null) {
            onComplete(null, IllegalStateException("No magazine selected"))
            return
        }
        val user = FlipboardManager.instance.user
        loadingState.value = true
        viewModelScope.launch {
            val result = flapApi.shareWithComment(
                text = caption.text,
                oid = contentSocialId ?: feedItem?.socialActivityId ?: "",
                target = magazine.target,
                url = contentUrl ?: feedItem?.sourceURL ?: "",
                service = contentService ?: targetServiceId,
                userId = user.uid ?: "",
                magazineUserId = magazine.userId,
                link = caption.mentions.map { it.url },
            )
            loadingState.value = false
            when (result) {
                is ApiResult.Success -> onComplete(magazine.title, null)
                is ApiResult.Error -> {
                    if (user.getAccountByService("flipboard")?.getUserService()?.getConfirmedEmail() == false) {
                        needsEmailVerificationState = true
                    }
                    onComplete(null, result.error)
                }
            }
        }
    }

    /** Asks the server to send the email confirmation again. */
    fun resendEmailVerification() {
        viewModelScope.launch {
            flapApi.resendEmailConfirmation()
        }
    }
}
