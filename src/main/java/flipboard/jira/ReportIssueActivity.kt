/*
 * Shows a form for filing an issue with the issue tracker and uploads diagnostics along with it.
 * launch packs the current section id, a JSON list of page items, an optional source URL and a
 * screenshot Uri into the intent, and onCreate reads them back. onCreate also wires a debounced
 * reporter search and the area and issue-type pickers, and restores the last chosen reporter from
 * settings. Pressing send runs validateForm, then buildIssue, then submitIssue, which creates the
 * issue and then uses the returned key to upload attachments. The selected* fields carry the
 * form's state between these steps.
 */
package flipboard.jira

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.IntentCompat
import androidx.core.net.toFile
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges
import dialogs.withTitle
import dialogs.withTitleText
import text.subscribeOnIo
import text.applySchedulers as subscribeOnIoObserveOnMain
import extensions.toRequestBodyPart
import flipboard.abtest.ExperimentManager
import flipboard.core.R
import flipboard.gui.bindActivityView
import flipboard.gui.lazyContextString
import flipboard.io.RequestDiagnostics
import flipboard.io.RequestLogger
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.json.JsonSerializer
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.util.DebugTunnelLogUtil
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import subscribers.EmptyCompletableObserver
import observers.EmptyConsumer
import rx.bindToActivity
import rx.bindTo as bindToView
import app.prefs.ViewUtils
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Screen state lives in the selected* fields and screenshotUri, which the pickers and chip
 * handlers set and buildIssue and submitIssue read.
 */
class ReportIssueActivity : ReportIssueInjectBase() {

    /**
     * Injected source of the network request log entries that submitIssue attaches to the issue.
     */
    @Inject lateinit var requestLogger: RequestLogger

    private val reporterTextInputLayout by bindActivityView<TextInputLayout>(R.id.report_issue_reporter_input_layout)
    private val reporterAutoCompleteTextView by bindActivityView<AutoCompleteTextView>(R.id.report_issue_reporter_input)
    private val reporterChipGroup by bindActivityView<ViewGroup>(R.id.report_issue_reporter_chip_group)
    private val areaTextInputLayout by bindActivityView<TextInputLayout>(R.id.report_issue_area_input_layout)
    private val areaAutoCompleteTextView by bindActivityView<AutoCompleteTextView>(R.id.report_issue_area_input)
    private val issueTypeAutoCompleteTextView by bindActivityView<AutoCompleteTextView>(R.id.report_issue_type_input)
    private val summaryTextInputLayout by bindActivityView<TextInputLayout>(R.id.report_issue_summary_input_layout)
    private val summaryTextView by bindActivityView<TextView>(R.id.report_issue_summary_input)
    private val descriptionTextInputLayout by bindActivityView<TextInputLayout>(R.id.report_issue_description_input_layout)
    private val descriptionTextView by bindActivityView<TextView>(R.id.report_issue_description_input)
    private val screenshotImageView by bindActivityView<ImageView>(R.id.report_issue_screenshot)
    private val backButton by bindActivityView<View>(R.id.report_issue_back_button)
    private val sendButton by bindActivityView<View>(R.id.report_issue_send_button)
    /**
     * Resolved lazily from resources, and shown by validateForm under every required field that is
     * empty.
     */
    private val requiredErrorMessage by lazyContextString(R.string.fl_account_reason_required)

    /**
     * Set only by setReporter and cleared by onReporterChipClosed; validateForm requires it to be
     * non-null before buildIssue runs.
     */
    private var selectedReporter: User? = null
    /**
     * Null until an area is picked; it decides which issue types populateIssueTypes offers.
     */
    private var selectedProject: IssueComponent? = null
    /**
     * Always holds a value, so validateForm does not check it; populateIssueTypes resets it to BUG
     * when the chosen area does not allow it.
     */
    private var selectedIssueType = IssueType.BUG
    /**
     * Looked up from the section id extra, and may be null; it adds partner and feed lines to the
     * description and the sectionInfo attachment.
     */
    private var currentSection: Section? = null
    /**
     * Comes from the launch intent; when present it is both previewed and uploaded as the
     * screenshot part.
     */
    private var screenshotUri: Uri? = null

    override fun getPageName() = "report_issue"

    override fun onItemsLoaded(section: Section?, items: List<FeedItem>?) { }

    /**
     * super is deliberately not called, so back never closes the screen directly: only the discard
     * button finishes it, while stay dismisses the dialog and keeps the form.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        MaterialAlertDialogBuilder(this).withTitle(R.string.report_issue_onback_title)
                .setMessage(R.string.report_issue_onback_message)
                .setPositiveButton(R.string.report_issue_discard) { _, _ -> finish() }
                .setNegativeButton(R.string.report_issue_stay, null)
                .setCancelable(false)
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the flag inherited from the base class to false for this screen before the layout
        // is set.
        reportIssueEnabled = false
        // The id extra is the section's remoteId written by launch; if it is missing or unknown,
        // currentSection stays null.
        currentSection = FlipboardManager.instance.user.getSectionById(intent.getStringExtra(EXTRA_CURRENT_SECTION_ID))
        setContentView(R.layout.report_issue_activity)
        backButton.setOnClickListener(::onBackButtonClicked)
        // Reporter search: the stream waits for 500 ms without typing, and blank text yields an
        // empty list without a network call. A failed search becomes an empty list, so one error
        // does not end the stream.
        reporterAutoCompleteTextView.textChanges()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .flatMap { newText ->
                    if (newText.isBlank()) {
                        // A blank query reaches this branch too. Typing a few spaces, or the
                        // single space setReporter writes, ends here and clears the suggestions.
                        Observable.just(emptyList())
                    } else {
                        FlipboardManager.instance.jiraClient.api.searchUsers(newText.toString()).onErrorReturn { emptyList() }
                    }
                }
                .subscribeOnIoObserveOnMain()
                .doOnNext { users ->
                    if (users.isEmpty()) {
                        // No results removes the adapter and the dropdown end icon, so no stale
                        // suggestions stay selectable.
                        reporterAutoCompleteTextView.setAdapter(null)
                        reporterTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE)
                    } else {
                        // The adapter shows display names in the same order as users, so a clicked
                        // position indexes straight back into this emission's list.
                        reporterAutoCompleteTextView.setAdapter(ArrayAdapter(this, R.layout.report_issue_dropdown_item, users.map { it.displayName }))
                        // The listener captures this emission's list and is replaced on each new
                        // result, so positions always match the current adapter.
                        reporterAutoCompleteTextView.setOnItemClickListener { _, _, position, _ -> setReporter(users[position]) }
                        reporterAutoCompleteTextView.showDropDown()
                        reporterTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU)
                    }
                }
                .bindToActivity(this)
                .subscribe(EmptyConsumer())

        // Reads the reporter saved by an earlier selection, using null as the default when none is
        // stored.
        val previousReporter = JsonUtils.fromJson(SettingsPreferences.getSettingsPrefs().getString(PREF_KEY_LAST_SELECTED_REPORTER, null), User::class.java)
        if (previousReporter != null) {
            // isAutoRestore is true, so restoring does not write the same value back to settings.
            setReporter(previousReporter, true)
        }

        val areaView = areaAutoCompleteTextView
        // Adapter entries follow IssueComponent.entries order, which lets the click position index
        // entries directly.
        areaView.setAdapter(ArrayAdapter(this, R.layout.report_issue_dropdown_item, IssueComponent.entries.map { it.displayName }))
        areaView.setOnItemClickListener { _, _, position, _ ->
            areaTextInputLayout.error = null
            // Picking an area clears its error, then rebuilds the issue types, because the allowed
            // types depend on the project.
            selectedProject = IssueComponent.entries[position]
            populateIssueTypes()
        }
        // TYPE_NULL stops typing, so the field only works as a dropdown picker; hiding the
        // keyboard on focus backs that up.
        areaView.inputType = InputType.TYPE_NULL
        areaView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(areaView)
            }
        }
        val issueTypeView = issueTypeAutoCompleteTextView
        issueTypeView.inputType = InputType.TYPE_NULL
        issueTypeView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(issueTypeView)
            }
        }
        // First call runs with no project selected, so only BUG and TASK are offered at start.
        populateIssueTypes()
        // Clears the required error set by validateForm as soon as the user edits the summary.
        summaryTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                summaryTextInputLayout.error = null
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
        // Same error-clearing behaviour as the summary, for the description.
        descriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                descriptionTextInputLayout.error = null
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
        // IntentCompat reads the Uri extra across API levels; with no extra, there is no preview
        // and no screenshot part.
        IntentCompat.getParcelableExtra(intent, EXTRA_SCREENSHOT_URI, Uri::class.java)?.let {
            screenshotUri = it
            screenshotImageView.setImageURI(it)
        }
        sendButton.setOnClickListener(::onSendClicked)
    }

    private fun onBackButtonClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        onBackPressed()
    }

    private fun onSendClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        // buildIssue runs only after validation, which guarantees that its checkNotNull calls
        // hold.
        if (validateForm()) {
            submitIssue(buildIssue())
        }
    }

    /**
     * Rebuilds the issue-type dropdown for the current project. For example, if FEATURE is chosen
     * under project 13570 and the user then switches to another area, FEATURE is not in the new
     * list, so the selection falls back to BUG.
     */
    private fun populateIssueTypes() {
        val allowedTypes =
            if (selectedProject?.projectId == "13570") {
                // Only this project offers the feature type
                listOf(
                    IssueType.BUG,
                    IssueType.FEATURE,
                    IssueType.TASK
                )
            } else {
                listOf(
                    IssueType.BUG,
                    IssueType.TASK
                )
            }

        if (selectedIssueType !in allowedTypes) {
            selectedIssueType = IssueType.BUG
        }

        // The shown text is set from selectedIssueType, so the field always matches the stored
        // value even after a reset.
        issueTypeAutoCompleteTextView.setText(selectedIssueType.displayName)
        issueTypeAutoCompleteTextView.setAdapter(ArrayAdapter(this, R.layout.report_issue_dropdown_item, allowedTypes.map { it.displayName }))
        // Indexes allowedTypes, the same list the adapter was built from, so click positions line
        // up with the displayed names.
        issueTypeAutoCompleteTextView.setOnItemClickListener { _, _, position, _ ->
            selectedIssueType = allowedTypes[position]
        }
    }

    /**
     * Checks all four required inputs without stopping early, so every missing field shows its
     * error at once; returns false if any is missing.
     */
    private fun validateForm(): Boolean {
        var success = true

        if (selectedReporter == null) {
            reporterTextInputLayout.error = requiredErrorMessage
            success = false
        }

        if (selectedProject == null) {
            areaTextInputLayout.error = requiredErrorMessage
            success = false
        }

        if (summaryTextView.text.isBlank()) {
            summaryTextInputLayout.error = requiredErrorMessage
            success = false
        }

        if (descriptionTextView.text.isBlank()) {
            descriptionTextInputLayout.error = requiredErrorMessage
            success = false
        }

        return success
    }

    private fun buildIssue(): Issue {
        // These throw IllegalStateException if called without validateForm passing first;
        // onSendClicked keeps that order.
        val selectedReporter = checkNotNull(selectedReporter)
        val selectedProject = checkNotNull(selectedProject)
        val selectedIssueType = this.selectedIssueType
        val summary = summaryTextView.text.toString()
        val sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)
        // components is set only when the area has a componentId. Only the CLIENT area gets a
        // label, "briefing" or "core".
        return Issue(IssueFields(
            project = Field(id = selectedProject.projectId),
            components = selectedProject.componentId?.let { listOf(Field(id = it)) },
            labels = when (selectedProject) {
                IssueComponent.CLIENT -> {
                    val flavor = if (FlipboardManager.instance.isBriefing) "briefing" else "core"
                    listOf(flavor)
                }
                else -> null
            },
            issuetype = Field(id = selectedIssueType.id),
            reporter = Field(id = selectedReporter.accountId),
            summary = summary,
            description =
                listOfNotNull(
                    descriptionTextView.text.toString() + "\n\n",
                    "[UID]: ${FlipboardManager.instance.user.uid}",
                    "[Device Type]: Android,${if (FlipboardManager.instance.isTablet) "tablet" else "phone"},${FlipboardManager.instance.deviceModel}",
                    "[OS Version]: ${FlipboardManager.instance.osVersion}",
                    "[App Version]: ${FlipboardManager.instance.userAgent}",
                    "[Device Details]: ${FlipboardManager.instance.deviceInfo},${FlipboardManager.instance.screenDescription}",
                    "[Locale]: ${ViewUtils.localeString(resources.configuration)}",
                    sourceUrl?.let { "[Source URL]: $it" },
                    currentSection?.partnerId?.let { "[Partner ID]: $it" },
                    currentSection?.remoteId?.let { "[Feed ID]: $it" }
                ).joinToString(separator = "\n")
        ))
    }

    /**
     * Two steps: createIssue returns the new key, then uploadAttachments sends diagnostics under
     * that key. uploaded carries the key from the first step to the success dialog.
     */
    private fun submitIssue(issue: Issue) {
        var uploaded: String? = null
        FlipboardManager.instance.jiraClient.api.createIssue(issue).subscribeOnIo()
            .flatMapCompletable { issueResponse ->
                uploaded = issueResponse.key
                // Caps the request log at 200 entries taken from the end of the reversed list of
                // loaded entries; the ad log below is a filtered subset of the same capped list.
                val networkRequestLogs = requestLogger.loadEntries().asReversed().takeLast(200)
                // Each part is built with safe calls, so a null serializer result, a missing
                // section or a missing screenshot passes null for that part. toFile needs a
                // file-scheme Uri and throws otherwise, which here ends up in doOnError.
                FlipboardManager.instance.jiraClient.api.uploadAttachments(
                    key = issueResponse.key,
                    flapConfig = JsonSerializer.toJson(FlipboardManager.instance.flapConfig)?.toRequestBodyPart(),
                    sectionInfo = currentSection?.let { section ->
                        JsonSerializer.toJson(
                            mapOf(
                                "inUserToc" to section.inUserToc,
                                "loading" to section.loading,
                                "EOF" to section.eof,
                                "actionRefresh" to section.actionRefresh,
                                "toc_data" to section.tocData,
                                "meta" to section.meta,
                                "sidebar" to section.sidebar,
                                "items" to section.items
                            )
                        )?.toRequestBodyPart()
                    },
                    itemOnLatestPage = intent.getStringExtra(EXTRA_ITEMS_ON_PAGE)?.toRequestBodyPart(),
                    userSetShownMap = FlipboardManager.instance.user.state?.let(JsonSerializer::toJson)?.toRequestBodyPart(),
                    defaultPrefs = JsonSerializer.toJson(SettingsPreferences.getSettingsPrefs().all)?.toRequestBodyPart(),
                    vpConfig = JsonSerializer.toJson(SettingsPreferences.getUserPrefs().all)?.toRequestBodyPart(),
                    diagnoticInfo = JsonSerializer.toJson(RequestDiagnostics.diagnosticInfo())?.toRequestBodyPart(),
                    networkRequestLog = JsonSerializer.toJson(networkRequestLogs)?.toRequestBodyPart(),
                    adNetworkRequestLog =
                        JsonSerializer.toJson(networkRequestLogs.filter { RequestLogEntry.isAdApiRequest(it.url) })
                            ?.toRequestBodyPart(),
                    screenshot =
                        screenshotUri
                            ?.toFile()
                            ?.asRequestBody("image/*".toMediaTypeOrNull()),
                    abTests =
                        ExperimentManager.getClientExperiments()
                            .toRequestBody("text/plain".toMediaTypeOrNull()),
                    connectivityInformation = FlipboardManager.instance.networkManager.let { network ->
                        JsonSerializer.toJson(
                            mapOf(
                                "connected" to network.isConnected,
                                "wifi" to network.isWifi,
                                "paused" to network.isPaused,
                                "network_type" to network.networkType,
                                "is_metered" to network.isMetered,
                                "reduce_data_use_setting" to network.reduceDataUseSetting,
                                "available" to network.isAvailable
                            )
                        )
                    }?.toRequestBodyPart(),
                    tunnelInformation = JsonSerializer.toJson(ConfigLoader.config())?.toRequestBodyPart(),
                    tunnelLogs = DebugTunnelLogUtil.tunnelLogs()?.toRequestBodyPart()
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Runs on the subscribing thread, the click's main thread. The dialog cannot be
                // cancelled, so the user waits until doFinally dismisses it.
                progressDialogBuilder()
                    .setMessage(R.string.uploading_issue_report)
                    .setIndeterminate(true)
                    .setCancelable(false)
                    .show()
            }
            .doOnComplete { showSuccessDialog(uploaded) }
            .doOnError {
                // The dialog's only button closes it and keeps the form as it was, so the user can
                // edit and send again.
                MaterialAlertDialogBuilder(this).withTitle(R.string.uploading_issue_report_failed_title)
                    .setPositiveButton(R.string.report_issue_edit, null)
                    .setCancelable(false)
                    .show()
            }
            .doFinally { dismissProgressDialog() }
            .subscribe(EmptyCompletableObserver())
    }

    /**
     * The link is built from the returned key. Dismissing the dialog in any way finishes the
     * activity.
     */
    private fun showSuccessDialog(key: String?) {
        val issueUrl = "https://issues.example/browse/$key"
        MaterialAlertDialogBuilder(this).withTitleText("Success! Issue filed as $key")
            .setItems(arrayOf("Copy link", "View Jira"), null)
            .setPositiveButton(R.string.done_button, null)
            .setOnDismissListener { finish() }
            .setCancelable(false)
            .show()
            .listView
            .setOnItemClickListener { _, _, position, _ ->
                when (position) {
                    // The items were added with a null listener, so clicks are handled on the
                    // shown dialog's listView: position 0 copies the link and position 1 opens it
                    // in a viewer.
                    0 -> ViewUtils.copyToClipboard(this, issueUrl, "Jira link copied to clipboard!")
                    1 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(issueUrl)))
                }
            }
    }

    /**
     * Stores the reporter and replaces the input with a single chip. A manual pick is saved to
     * settings so the next launch restores it; a restore skips the save.
     */
    private fun setReporter(reporter: User, isAutoRestore: Boolean = false) {
        selectedReporter = reporter
        if (!isAutoRestore) {
            SettingsPreferences.getSettingsPrefs()
                .edit()
                .putString(PREF_KEY_LAST_SELECTED_REPORTER, reporter.toString())
                .apply()
        }

        reporterTextInputLayout.error = null
        ViewUtils.hideKeyboard(reporterTextInputLayout)
        // The field stops taking focus while a chip is shown, and onReporterChipClosed turns focus
        // back on.
        reporterAutoCompleteTextView.isFocusable = false
        // This text is a single space, which is blank, so after the debounce the search stream
        // clears the adapter and end icon.
        reporterAutoCompleteTextView.setText(" ")

        val reporterChip = Chip(this)

        // Uses the 48x48 avatar when it is present and not blank; otherwise the chip gets the
        // generic account icon.
        val avatarUrl = reporter.avatarUrls["48x48"]
        if (avatarUrl?.isBlank() == false) {
            // The load is bound to the chip, and the decoded bitmap becomes the chip icon once it
            // arrives.
            ImageLoader.with(this).load(avatarUrl).circleCrop().observeBitmap(48, 48)
                .subscribeOnIoObserveOnMain()
                .doOnNext { avatarBitmap ->
                    reporterChip.chipIcon = BitmapDrawable(reporterChip.resources, avatarBitmap)
                }
                .bindToView(reporterChip)
                .subscribe(EmptyConsumer())
        } else {
            reporterChip.chipIcon = ViewUtils.getDrawableCompat(this, R.drawable.ic_account_circle)
        }

        reporterChip.text = reporter.displayName
        reporterChip.isCloseIconVisible = true
        reporterChip.setOnCloseIconClickListener { onReporterChipClosed(reporterChip) }
        // Existing chips are removed first, so at most one reporter chip is shown.
        reporterChipGroup.removeAllViews()
        reporterChipGroup.addView(reporterChip)
    }

    /**
     * Reverses setReporter: clears the selection and the saved preference, removes the chip, and
     * makes the field focusable in touch mode again.
     */
    private fun onReporterChipClosed(reporterChip: Chip) {
        selectedReporter = null
        SettingsPreferences.getSettingsPrefs()
                .edit()
                .remove(PREF_KEY_LAST_SELECTED_REPORTER)
                .apply()
        reporterChipGroup.removeView(reporterChip)
        reporterAutoCompleteTextView.isFocusableInTouchMode = true
        // Empty text runs the blank branch of the search stream, so no old suggestions come back.
        reporterAutoCompleteTextView.setText(null)
    }

    companion object {
        private const val EXTRA_CURRENT_SECTION_ID = "extra_current_section_id"
        private const val EXTRA_ITEMS_ON_PAGE = "extra_items_on_page"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        private const val EXTRA_SCREENSHOT_URI = "extra_screenshot_uri"
        private const val PREF_KEY_LAST_SELECTED_REPORTER = "pref_key_previous_selected_reporter"

        @JvmStatic
        fun launch(context: Context, currentSection: Section?, itemsOnPage: List<FeedItem>?, screenshotUri: Uri?) {
            val intent = Intent(context, ReportIssueActivity::class.java).apply {
                putExtra(EXTRA_CURRENT_SECTION_ID, currentSection?.remoteId)
                putExtra(EXTRA_ITEMS_ON_PAGE, itemsOnPage?.let(JsonSerializer::toJson))
                // A source URL is set only when there is exactly one page item; with, for example,
                // three items or none, the extra is null.
                putExtra(EXTRA_SOURCE_URL, itemsOnPage?.let { if (it.size == 1) it[0] else null }?.sourceURL)
                putExtra(EXTRA_SCREENSHOT_URI, screenshotUri)
            }
            // If starting the activity throws TransactionTooLargeException, it tries once more
            // without the page-items extra; a second failure is not caught.
            try {
                context.startActivity(intent)
            } catch (e: TransactionTooLargeException) {
                // Retry without the page items when the extras are too large
                intent.removeExtra(EXTRA_ITEMS_ON_PAGE)
                context.startActivity(intent)
            }
        }
    }
}
