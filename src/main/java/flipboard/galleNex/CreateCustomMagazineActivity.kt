/*
 * Drives a bottom-sheet screen that creates either a board built from picked sources or a magazine
 * (plain or group), then returns its remote id to the caller. start packs the options into intent
 * extras, and onCreate reads them back into fields and picks the first Mode. The mode setter keeps
 * the ViewFlipper page, header texts, privacy toggle and back-press listener in step with the
 * current Mode. In the board path the Next button walks from PrivateMode to SourcesMode (and
 * optionally SectionMode) before createBoard runs, while the magazine and group modes go straight
 * to galleNex2. Both create calls set a result intent and call finish, which slides the sheet away
 * before the activity really closes.
 */
package flipboard.galleNex

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.bindActivityView
import flipboard.gui.search.SearchController
import flipboard.io.SectionObservables
import flipboard.service.BoardFeedRequest
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.ConfigStateException
import flipboard.service.Section
import flipboard.service.TopicSectionRequest
import flipboard.service.UserData
import io.reactivex.rxjava3.core.Observable
import text.subscribeOnIo as io
import text.observeOnMain
import kotlin.text.trim as trimmed
import ads2.AppRestarter
import dialogs.setTitleText as setTitleRes
import app.prefs.ViewUtils
import ads.reporting.MagazineHelper
import ads.reporting.UsageEventFactory
import board.sources.SourcesPanel
import dialogs.ErrorDialogFragment as ErrorAlert
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import observers.EmptyConsumer as ObserverAdapter

class CreateCustomMagazineActivity : FlipboardActivity() {

    companion object {

        /**
         * Launches the screen for a result with no window transition; onCreate reads the extras
         * back under the same keys. prefillTitle and prefillMagazineVisibility are written only
         * when non-null, so passing null for visibility lets onCreate fall back to the mode
         * default.
         */
        fun start(activity: FlipboardActivity, type: MagazineType, addToHome: Boolean, navFrom: String, requestCode: Int, rootTopicId: String? = null, boardTitle: String? = null, sectionId: String? = null, prefillTitle: String? = null, prefillMagazineVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine, activityResultListener: FlipboardActivity.ActivityResultListener? = null) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra("magazine_type", type.key)
                putExtra("add_to_home", addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra("rootTopicId", rootTopicId)
                putExtra("title", boardTitle)
                putExtra("extra_section_id", sectionId)
                prefillTitle?.let { putExtra("extra_prefill_title", prefillTitle) }
                prefillMagazineVisibility?.let { putExtra("extra_prefill_magazine_visibility", prefillMagazineVisibility.key) }
            }
            activity.startActivityForResultWithListener(intent, requestCode, activityResultListener)
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * These views resolve against the create_magazine_flow layout, so they are used only after
     * setContentView in onCreate.
     */
    private val contentSheetView: View by bindActivityView(R.id.create_magazine_content)
    private val spaceView: View by bindActivityView(R.id.create_magazine_space)
    private val titleInputLayout: TextInputLayout by bindActivityView(R.id.create_magazine_title_input_layout)
    private val titleView: EditText by bindActivityView(R.id.create_magazine_title_input)
    private val descriptionInputLayout: TextInputLayout by bindActivityView(R.id.create_magazine_description_input_layout)
    private val descriptionView: EditText by bindActivityView(R.id.create_magazine_description_input)
    private val createButton: IconButton by bindActivityView(R.id.create_magazine_button)
    private val privacyTextView: TextView by bindActivityView(R.id.create_magazine_privacy_text)
    private val privacyToggle: SwitchCompat by bindActivityView(R.id.create_magazine_privacy_toggle)
    private val modeTextView: TextView by bindActivityView(R.id.create_magazine_mode_text)
    private val viewFlipper: ViewFlipper by bindActivityView(R.id.create_magazine_view_flipper)

    /**
     * Copied from the launching intent in onCreate. addToHome and navFrom feed both create paths,
     * rootTopicId and boardTitle are read only for group magazines, and sectionId is only logged.
     */
    private var addToHome: Boolean = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var boardTitle: String? = null
    private var sectionId: String? = null

    // Switching the mode swaps the back-press listener, the flipper page and the header texts
    var mode: Mode = Mode.PrivateMode()
        set(value) {
            // The outgoing listener is dropped only when moving to the same or a lower page. For
            // example, SourcesMode (page 1) to SectionMode (page 2) keeps the sources listener
            // registered, while SectionMode back to SourcesMode removes the section one.
            if (field.pageIndex >= value.pageIndex) {
                field.onBackPressedListener?.let { removeOnBackPressedListener(it) }
            }
            val privateMode = value is Mode.PrivateMode
            if (privateMode) {
                privacyTextView.setText(R.string.magazine_private)
            } else {
                privacyTextView.setText(R.string.make_magazine_private_label)
            }
            field = value
            // The page at pageIndex must already be in the flipper, which is why the pickers call
            // addView before assigning mode.
            viewFlipper.displayedChild = value.pageIndex
            value.onBackPressedListener?.let { addOnBackPressedListener(it) }
            // The toggle is hidden in PrivateMode and shown otherwise; only galleNex2 reads its
            // checked state.
            privacyToggle.visibility = if (privateMode) View.INVISIBLE else View.VISIBLE
            modeTextView.setText(when {
                privateMode -> R.string.make_a_magazine_for_specific_sources_title
                value is Mode.GroupMode -> R.string.make_a_magazine_for_sharing_in_group_title
                else -> R.string.make_a_magazine_for_collecting_title
            })
        }
    /**
     * Remote ids of the sources picked in the sources panel, passed to createBoard; while the list
     * is empty the Next button stays greyed.
     */
    private var selectedSources: List<String> = emptyList()
    /**
     * Search view added for SectionMode; showCurrentMode removes it and resets this to null.
     */
    private var currentView: View? = null

    override fun getScreenName() = "create_custom_magazine"

    /**
     * Each mode names its flipper page, the mode to return to, and the back-press handler to
     * register while it is shown. Only SourcesMode and SectionMode carry a lastMode and a
     * listener; the three page-0 modes have neither, so showCurrentMode leaves them unchanged.
     */
    sealed class Mode(val pageIndex: Int, val lastMode: Mode?, val onBackPressedListener: FlipboardActivity.OnBackPressedListener?) {

        class PrivateMode : Mode(0, null, null)
        class SourcesMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(1, lastMode, onBackPressedListener)
        class SectionMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(2, lastMode, onBackPressedListener)
        class MagazineMode : Mode(0, null, null)
        class GroupMode : Mode(0, null, null)

    }

    /**
     * key is the value carried in the magazine_type extra. onCreate maps 1 and 2 to MagazineMode
     * and GroupMode, and any other value, including the default 0, to PrivateMode.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2)
    }

    /**
     * Confirming calls finish and so runs the slide-out animation; cancelling only dismisses the
     * dialog.
     */
    private fun showDiscardDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitleRes(R.string.magazine_editing_discard_changes_prompt)
            .setMessage(R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(R.string.verify_email_data_loss_confirm_button) { _, _ -> finish() }
            .setNegativeButton(R.string.cancel_button) { _, _ -> }
            .show()
    }

    private fun handleBackOrDiscard() {
        // Any non-blank description leads to the discard prompt. Otherwise, whether the title
        // is blank decides between the prompt and finishing straight away.
        if (!titleView.text.isNullOrBlank() || !descriptionView.text.isNullOrBlank()) {
            showDiscardDialog()
        } else {
            finish()
        }
    }


    private fun onBackClick(v: View) = handleBackOrDiscard()

    /**
     * The title is required in every mode, so a blank one stops here with an error. The title
     * watcher in onCreate clears that error the next time blankness changes.
     */
    private fun onNextClick(v: View) {
        if (titleView.text.toString().isBlank()) {
            titleView.requestFocus()
            titleInputLayout.error = getString(R.string.name_your_magazine_error)
            return
        }
        // From PrivateMode, Next opens the sources picker; from SourcesMode it creates the board;
        // from SectionMode it only returns to the sources page.
        when (mode) {
            is Mode.PrivateMode -> showSourcesPicker()
            is Mode.SourcesMode -> createBoard(titleView.text.toString(), descriptionView.text.toString(), selectedSources)
            is Mode.SectionMode -> showCurrentMode()
            is Mode.MagazineMode,
            is Mode.GroupMode -> galleNex2()
        }
    }

    /**
     * presenter is the sources panel that asked for the search; sections picked in the search are
     * handed to it before returning to the sources page.
     */
    private fun showSectionPicker(presenter: SourcesPanel) {
        currentView = SearchController(this, null, true) {
            presenter.addSections(it)
            showCurrentMode()
        }.rootView
        // The view is added before mode changes to SectionMode, so page 2 exists when the setter
        // sets displayedChild.
        viewFlipper.addView(currentView)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        setCreateButtonEnabled(true)
        // The new SectionMode keeps the current SourcesMode as lastMode, and its back handler goes
        // back to that page and reports the press as handled.
        mode = Mode.SectionMode(mode) {
            showCurrentMode()
            return@SectionMode true
        }

    }

    /**
     * Leaves the section search. For example, from SectionMode (page 2, lastMode SourcesMode) it
     * drops the search view and restores SourcesMode, which shows page 1 again.
     */
    private fun showCurrentMode() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        currentView?.let { viewFlipper.removeView(it) }
        currentView = null
        mode.lastMode?.let { mode = it }
        // The button colour then shows whether any source has been picked, matching the sources
        // panel callback.
        setCreateButtonEnabled(selectedSources.isNotEmpty())
    }

    /**
     * A blank description is sent as null. The first item of results is the new board; its remote
     * id is posted as a BoardFeedRequest. With addToHome, the chain waits for that board's section
     * observable before emitting the original response.
     */
    private fun createBoard(title: String, description: String, remoteIds: List<String>) {
        createButton.startLoading(getString(R.string.create_magazine_progress_text))
        FlipboardManager.instance.configProvider.apiService.createBoardWithSections(title, if (description.isBlank()) null else description, remoteIds)
                .io().flatMap {
                    UserData.eventBus.post(BoardFeedRequest(FlipboardManager.instance.user, it.results.first().remoteid))
                    if (addToHome) SectionObservables.observableFor(Section(it.results.first()), "board_creation").map { _ -> it }
                    else Observable.just(it)
                }.observeOnMain().doAfterTerminate { createButton.stopLoading() }
                .doOnError {
                    MagazineHelper.submitBoardEvent("bag_feed", 0, navFrom)
                    // A failure logs a board event with value 0 and shows an error dialog. A
                    // ConfigStateException gets the maximum-number message; any other error gets
                    // the generic retry text.
                    val messageResId = if (it is ConfigStateException) {
                        R.string.home_maximum_number_error_message
                    } else {
                        R.string.please_try_again_later
                    }

                    ErrorAlert().apply {
                        setTitle(R.string.compose_upload_failed_title)
                        setMessage(messageResId)
                    }.show(this@CreateCustomMagazineActivity, "error_creating_board")

                    it.printStackTrace()
                }
                .doOnNext {
                    // On success the board event is logged with value 1, the caller receives
                    // magazine_id and add_to_home, and finish starts the exit animation.
                    val section = it.results[0]
                    MagazineHelper.submitBoardEvent("bag_feed", 1, navFrom, section)
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra("magazine_id", section.remoteid)
                        putExtra("add_to_home", addToHome)
                    })
                    finish()
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Visibility comes from the privacy toggle, where checked means privateMagazine. The
     * description is trimmed before sending. A response with no magazine becomes an
     * IllegalArgumentException, so it reaches the same error handling as a failed call.
     */
    private fun galleNex2() {
        val magazineVisibility = if (privacyToggle.isChecked) {
            MagazineVisibility.privateMagazine
        } else {
            MagazineVisibility.publicMagazine
        }
        createButton.startLoading(getString(R.string.create_magazine_progress_text))
        FlipboardManager.instance.configProvider.apiService.galleNex(titleView.text.toString(), descriptionView.text?.trimmed()?.toString(), magazineVisibility.key)
                .io()
                .map { it.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
                .flatMap {
                    // The magazine is added to the user first. With addToHome, the chain then
                    // waits on a Section built for it, flagged private when its visibility is
                    // privateMagazine.
                    FlipboardManager.instance.user.addMagazine(it)
                    if (addToHome) {
                        SectionObservables.observableFor(Section(it.remoteid, "magazine", it.title, "flipboard", null, it.magazineVisibility == MagazineVisibility.privateMagazine), "magazine_creation")
                                .map { _ -> it }
                    } else Observable.just(it)
                }
                .observeOnMain()
                .doFinally { createButton.stopLoading() }
                .doOnError {
                    // Errors log the visibility event with value 0 and no description length
                    // before showing the dialog.
                    MagazineHelper.submitVisibilityEvent(magazineVisibility, 0, navFrom, null)
                    ErrorAlert().apply {
                        setTitle(R.string.compose_upload_failed_title)
                        setMessage(R.string.please_try_again_later)
                    }.show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                    it.printStackTrace()
                }
                .doOnNext {
                    // For a group magazine, an existing section with this remote id is reused,
                    // otherwise one is built from the magazine. A TopicSectionRequest is posted
                    // only when rootTopicId is present and not blank.
                    if (mode is Mode.GroupMode) {
                        val session = FlipboardManager.instance.user
                        val section = session.getSectionByRemoteId(it.remoteid)
                                ?: Section(it.remoteid, it.feedType, it.title, it.service, it.imageURL, !it.isMagazineVisible)
                        rootTopicId?.let {
                            if (!it.isBlank()) {
                                UserData.eventBus.post(TopicSectionRequest(session, section, it, boardTitle))
                            }
                        }
                    }
                    // Success logs value 1 together with the description length, the magazine URL
                    // and the title.
                    MagazineHelper.submitVisibilityEvent(magazineVisibility, 1, navFrom, it.description?.length, AppRestarter.magazineUrl(it.remoteid), it.title)
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra("magazine_id", it.remoteid)
                        putExtra("add_to_home", addToHome)
                        // magazine_was_group is put only for GroupMode, so in other modes the
                        // extra is absent rather than false.
                        if (mode is Mode.GroupMode) {
                            putExtra("magazine_was_group", true)
                        }
                    })
                    finish()
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Only the text colour changes, white when true and white_50 when false. Clicks still reach
     * onNextClick, which runs its own checks.
     */
    private fun setCreateButtonEnabled(enable: Boolean) {
        createButton.setTextColor(ViewUtils.getColor(this, when (enable) {
            true -> R.color.white
            false -> R.color.white_50
        }))
    }

    /**
     * Pushes the sources page. The panel's first callback stores the picked remote ids and
     * recolours the button; the second opens the section search for that panel.
     */
    private fun showSourcesPicker() {
        val presenter = SourcesPanel(this, {
            selectedSources = it.map { it.remoteId }
            val enable = it.isNotEmpty()
            setCreateButtonEnabled(enable)
        }) {
            showSectionPicker(it)
        }
        // The panel view goes in before mode becomes SourcesMode, whose pageIndex 1 the setter
        // then displays.
        viewFlipper.addView(presenter.view)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        // Back from the sources page removes the panel, restores the Next label, returns to a
        // fresh PrivateMode and reports the press as handled.
        val listener = FlipboardActivity.OnBackPressedListener {
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
            viewFlipper.removeView(presenter.view)
            createButton.setText(R.string.next_button)
            setCreateButtonEnabled(true)
            mode = Mode.PrivateMode()
            return@OnBackPressedListener true
        }
        mode = Mode.SourcesMode(mode, listener)
        createButton.setText(R.string.done_button)
        // The button reads done and stays greyed until the panel reports at least one source.
        setCreateButtonEnabled(false)
        ViewUtils.maybeAnimate(createButton)
    }


    /**
     * The screen does not close at once: the visible part slides down by its height plus the
     * button height over 300 ms, and only then does the real finish run. When the flipper shows a
     * page other than 0, the flipper moves instead of the whole sheet.
     */
    override fun finish() {
        when (viewFlipper.displayedChild == 0) {
            true -> contentSheetView
            false -> viewFlipper
        }.apply {
            animate().translationY(height + createButton.height.toFloat())
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            callSuperFinish()
                            overridePendingTransition(0, 0)
                        }
                    })
        }
        createButton.animate().translationY(createButton.height.toFloat())
                .setInterpolator(DecelerateInterpolator()).setDuration(300)
    }

    /**
     * Back never reaches the superclass here; it goes through the same blank check as tapping the
     * space above the sheet.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() = handleBackOrDiscard()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_magazine_flow)
        val intent = intent
        addToHome = intent.getBooleanExtra("add_to_home", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        rootTopicId = intent.getStringExtra("rootTopicId")
        boardTitle = intent.getStringExtra("title")
        sectionId = intent.getStringExtra("extra_section_id")
        val prefillTitle = intent.getStringExtra("extra_prefill_title")
        // True only when the prefill extra equals the privateMagazine key, and null when the extra
        // is absent.
        val prefillMagazineVisibility = intent.getStringExtra("extra_prefill_magazine_visibility")?.let { it == MagazineVisibility.privateMagazine.key }
        val magazineType = intent.getIntExtra("magazine_type", 0)

        mode = when (magazineType) {
            MagazineType.Magazine.key -> Mode.MagazineMode()
            MagazineType.GroupMagazine.key -> Mode.GroupMode()
            else -> Mode.PrivateMode()
        }
        // Without a prefill, the toggle starts checked only for group magazines. start writes
        // publicMagazine unless the caller passes null.
        privacyToggle.isChecked = prefillMagazineVisibility ?: (mode is Mode.GroupMode)
        spaceView.setOnClickListener { v -> onBackClick(v) }
        // Watches whether the title is blank. Because of distinctUntilChanged, the colour and the
        // error are touched only when that flips; for example, typing a second letter emits
        // nothing.
        titleView.textChanges()
                .map { !it.isBlank() }
                .distinctUntilChanged()
                .doOnNext {
                    setCreateButtonEnabled(it)
                    titleInputLayout.error = null
                }
                .subscribe()
        // Setting the prefill title after subscribing passes through the watcher above, so a
        // prefilled screen starts with the button at full colour.
        prefillTitle?.let { titleView.setText(it) }
        titleView.requestFocus()
        createButton.setText(if (mode is Mode.GroupMode) R.string.invite_contributors_short_button else R.string.next_button)
        createButton.setOnClickListener {
            onNextClick(it)
        }
        // Posted so the sheet and the button have been laid out and report real heights when
        // animateIn offsets them.
        contentSheetView.post {
            animateIn()
        }
        UsageEventFactory.logGalleNex(sectionId, rootTopicId, navFrom)
    }

    /**
     * Starts both views below their resting place, the sheet offset by its own height plus the
     * button height, then slides them up to 0 over 300 ms.
     */
    private fun animateIn() {
        contentSheetView.apply {
            translationY = height + createButton.height.toFloat()
            animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)

        }
        createButton.apply {
            translationY = height.toFloat()
            animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
        }
    }

    /**
     * Lets the animation listener in finish reach the activity's own super.finish, because inside
     * the anonymous listener super would refer to AnimatorListenerAdapter.
     */
    private fun callSuperFinish() {
        super.finish()
    }
}
