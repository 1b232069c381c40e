/*
 * Holds the form state for creating or editing a magazine and submits it to the API. Title,
 * description and privacy live in Compose mutable state, so the UI recomposes when they change.
 * The magazine, section and usage fields are plain properties that the caller sets before saving.
 * save picks the mode: with both a section and a magazine set it sends an update, otherwise it
 * creates a new magazine. Each request raises the loading flag, runs in the background and reports
 * to the caller's callback on the main thread. It also records usage tracking and lowers the
 * loading flag when the stream ends.
 */
package app.gallenex

import androidx.lifecycle.ViewModel
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import flipboard.io.SubscriptionHelper
import flipboard.model.Magazine
import flipboard.model.getSmallestAvailableUrl
import flipboard.service.FlipboardManager
import flipboard.service.FeedUpdater
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads.reporting.MagazineHelper
import observers.EmptyConsumer
import text.StringUtils
import ads2.AppRestarter
import androidx.compose.ui.text.TextRange
import io.reactivex.rxjava3.core.Observable

class GalleNexViewModel(
    currentUserName: () -> String,
    getAvatarUrl: (String) -> String
) : ViewModel() {
    private val currentUserNameProvider = currentUserName
    private val avatarUrlProvider = getAvatarUrl
    private var magazine: Magazine? = null
    private var section: Section? = null
    private var usageSource: String? = null
    private var usageReferrer: String? = null
    private var eventData: UsageEvent.MethodEventData? = null
    private var submitted: Boolean = false
    /**
     * Computed once at construction from a fixed handle. It is used whenever no magazine is set or
     * the current user authored it.
     */
    private val defaultAvatarUrl = avatarUrlProvider("flipboard")

    /**
     * Each field starts as empty text with the cursor at offset 0, and onCleared resets it to this
     * same value.
     */
    private val titleState = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val descriptionState = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val privateState = mutableStateOf(false)
    private val loadingState = mutableStateOf(false)

    fun isSubmitted() = submitted

    fun isBusy() = isLoading()

    fun getAvatarName(withYouAppended: Boolean = true) = getAuthorName(withYouAppended)

    /**
     * Alias of save. Every callback invocation passes exactly one non-null argument: the magazine
     * on success, the error on failure.
     */
    fun publish(publishResultCallback: (magazine: Magazine?, error: Throwable?) -> Unit) = save(publishResultCallback)

    fun setNavFrom(navFrom: String?) = setUsageSource(navFrom)

    fun setNavMethod(navMethod: UsageEvent.MethodEventData?) = setEventData(navMethod)

    /** Whether the new magazine is to be added to home; handed back with the result. */
    private var addToHome = false

    fun getAddToHome() = addToHome

    fun setAddToHome(addToHome: Boolean) {
        this.addToHome = addToHome
    }

    fun isLoading() = loadingState.value

    fun getDescriptionState() = descriptionState.value

    /**
     * A magazine authored by another user shows that author's smallest available image. A new
     * magazine, or one the current user authored, falls back to the default avatar.
     */
    fun getAvatarUrl(): String {
        val current = magazine
        if (current != null &&
            current.author?.userid != FlipboardManager.instance.user.uid
        ) {
            return current.author.authorImage.getSmallestAvailableUrl()
        }
        return defaultAvatarUrl
    }

    /**
     * Uses the same author test as getAvatarUrl. Otherwise it returns the current user's name,
     * e.g. Sam becomes "Sam (You)" unless withYouAppended is false.
     */
    fun getAuthorName(withYouAppended: Boolean = true): String {
        val current = magazine
        if (current != null &&
            current.author?.userid != FlipboardManager.instance.user.uid
        ) {
            // The !! throws if that author has no display name.
            return current.author.authorDisplayName!!
        }
        return if (withYouAppended) {
            "${currentUserNameProvider()} (You)"
        } else {
            currentUserNameProvider()
        }
    }

    fun getTitleState() = titleState.value

    fun getUsageSource() = usageSource

    fun isPrivate() = privateState.value

    fun getUsageReferrer() = usageReferrer

    /**
     * Edit mode needs both a section and a magazine. If either is null, the form is created as a
     * new magazine, even when a magazine was set.
     */
    fun save(onComplete: (magazine: Magazine?, error: Throwable?) -> Unit) {
        if (this.section != null && this.magazine != null) {
            updateExistingMagazine(this.section!!, this.magazine!!, onComplete)
        } else {
            createNewMagazine(onComplete)
        }
    }

    fun setSubmitted(submitted: Boolean) {
        this.submitted = submitted
    }

    fun setLoading(loading: Boolean) {
        loadingState.value = loading
    }

    fun setDescriptionState(descriptionState: TextFieldValue) {
        this.descriptionState.value = descriptionState
    }

    fun setMagazine(magazine: Magazine?) {
        this.magazine = magazine
    }

    fun setTitleState(titleState: TextFieldValue) {
        this.titleState.value = titleState
    }

    fun setUsageSource(usageSource: String?) {
        this.usageSource = usageSource
    }

    fun setEventData(eventData: UsageEvent.MethodEventData?) {
        this.eventData = eventData
    }

    fun setPrivate(private: Boolean) {
        this.privateState.value = private
    }

    fun setSection(section: Section?) {
        this.section = section
    }

    fun setUsageReferrer(usageReferrer: String?) {
        this.usageReferrer = usageReferrer
    }

    // isSuccess is 1 for a successful edit and 0 for a failed one
    private fun reportEdits(originalSection: Section, isSuccess: Int, titleDescChanged: Boolean, privacyChanged: Boolean) {
        // A missing usage source is reported as an empty string.
        val source = usageSource ?: ""
        // Each changed aspect yields its own event. An edit changing both title and privacy
        // reports twice, and an edit changing neither reports nothing.
        if (titleDescChanged) {
            MagazineHelper.trackMagazineEdit(originalSection, UsageEvent.EventDataType.edit_title_description, eventData, source, isSuccess)
        }

        if (privacyChanged) {
            val sourcePrivate = usageSource ?: ""
            MagazineHelper.trackMagazineEdit(originalSection, UsageEvent.EventDataType.edit_privacy, eventData, sourcePrivate, isSuccess)
        }
    }

    private fun createNewMagazine(onComplete: (magazine: Magazine?, error: Throwable?) -> Unit) {
        // Loading stays true until doFinally below runs, on success and failure alike.
        setLoading(true)
        val visibility = if (isPrivate()) {
            MagazineVisibility.privateMagazine
        } else {
            MagazineVisibility.publicMagazine
        }

        // The title is sent as typed, and only the description is normalized first. A response
        // without a magazine is turned into an error by map, which then reaches doOnError.
        val created = StringUtils.subscribeInBackground(FlipboardManager.instance.configProvider.apiService.galleNex(titleState.value.text, StringUtils.normalize(descriptionState.value.text), visibility.key))
            .map { it.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
            .flatMap { newMagazine ->
                val userService = FlipboardManager.instance.user
                // The magazine is added to the user before any follow, so it stays registered even
                // if following fails.
                userService.addMagazine(newMagazine)
                // Only when submitted is set does it also follow the new magazine as a section.
                // The follow result is mapped back to the magazine, so downstream always receives
                // a Magazine.
                if (isSubmitted()) {
                    // The private flag comes from the visibility on the returned magazine, not
                    // from the form toggle.
                    val newSection = Section(newMagazine.remoteid, "magazine", newMagazine.title, "flipboard", null, newMagazine.magazineVisibility == MagazineVisibility.privateMagazine)
                    SubscriptionHelper.follow(newSection, "magazine_creation").map { newMagazine }
                } else {
                    Observable.just(newMagazine)
                }
            }
        // The subscriber ignores the values it receives, so all handling sits in doOnError and
        // doOnNext on the main thread.
        StringUtils.observeOnMain(created)
            .doOnError { throwable ->
                onComplete(null, throwable)
                // 0 marks a failed creation, and no description length is passed.
                MagazineHelper.trackMagazineCreate(visibility, 0, usageSource, null)
            }
            .doOnNext { newMagazine ->
                onComplete(newMagazine, null)
                // 1 marks success. The length is null when the returned magazine has no
                // description.
                MagazineHelper.trackMagazineCreate(visibility, 1, usageSource, newMagazine.description?.length, AppRestarter.formatRemoteId(newMagazine.remoteid), newMagazine.title)
            }
            .doFinally { setLoading(false) }
            .subscribe(EmptyConsumer())
    }

    private fun updateExistingMagazine(section: Section, magazine: Magazine, onComplete: (magazine: Magazine?, error: Throwable?) -> Unit) {
        setLoading(true)

        // Despite the orig prefix, these hold the edited form text that is sent to the server.
        val origTitle = titleState.value.text
        val origDesc = descriptionState.value.text

        // This compares against the magazine before it is mutated below, so the flags describe the
        // edit relative to the stored values.
        val titleDescHasChanged = origTitle != magazine.title || origDesc != magazine.description

        val updatedVisibility = if (isPrivate()) {
            MagazineVisibility.privateMagazine
        } else {
            MagazineVisibility.publicMagazine
        }

        // E.g. toggling a public magazine to private sets this to true, which produces an
        // edit_privacy event.
        val privacyChanged = updatedVisibility != magazine.magazineVisibility

        StringUtils.observeOnMain(
            StringUtils.subscribeInBackground(
                FlipboardManager.instance.configProvider.apiService.updateMagazine(
                    magazine.magazineTarget,
                    updatedVisibility.key, origTitle,
                    origDesc,
                    magazine.magazineContributorsCanInviteOthers
                )
            )
        )
            .doOnNext { response ->
                if (response.success) {
                    // The local magazine is mutated only after the server reports success. It is
                    // then replaced in the user's magazines and its section is refreshed.
                    magazine.title = origTitle
                    magazine.description = origDesc
                    magazine.magazineVisibility = updatedVisibility

                    FlipboardManager.instance.user.replaceMagazine(magazine)

                    FeedUpdater.refreshSection(section, true, false)

                    reportEdits(section, 1, titleDescHasChanged, privacyChanged)
                    onComplete(magazine, null)
                } else {
                    // An unsuccessful response is tracked the same way as a thrown error, but the
                    // caller receives a new RuntimeException.
                    reportEdits(section, 0, titleDescHasChanged, privacyChanged)
                    onComplete(null, RuntimeException("Magazine Update Failed"))
                }
            }
            .doOnError { error ->
                reportEdits(section, 0, titleDescHasChanged, privacyChanged)
                onComplete(null, error)
            }
            .doFinally { setLoading(false) }
            .subscribe(EmptyConsumer())
    }

    /**
     * Resets only title, description and privacy. Loading, submitted, addToHome, magazine, section
     * and the usage fields keep their values.
     */
    override fun onCleared() {
        super.onCleared()
        setTitleState(TextFieldValue("", TextRange(0)))
        setDescriptionState(TextFieldValue("", TextRange(0)))
        setPrivate(false)
    }
}
