/*
 * Shows a reader document in a bottom-sheet dialog that stays fully expanded, with a toolbar and a
 * JavaScript-enabled WebView. newInstance packs the document, HTML, ids and flags into the
 * arguments, and onCreate reads them back and looks up the Section and FeedItem that the toolbar
 * menu acts on. onCreateDialog runs after onCreate: it builds the content, captures the sheet
 * behavior for onStart and onStop, and wires the toolbar and web view. Each lifecycle callback
 * also pushes a FragmentEvent into a BehaviorSubject, which lifecycleEvents exposes for the
 * AdViewabilitySession contract.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.app.Dialog
import android.webkit.WebView
import androidx.core.os.BundleCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import events.AdViewabilitySession
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.CoreActionSource
import flipboard.gui.section.FeedActionInfo
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import com.trello.rxlifecycle4.android.FragmentEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class ReaderBottomSheetFragment : BottomSheetDialogFragment(), AdViewabilitySession {

    companion object {
        private const val ARGUMENT_LAUNCHED_FROM_INSIDE_FLIPBOARD = "argument_launched_from_inside_flipboard"
        private const val ARGUMENT_PARTNER_ID = "argument_partner_id"
        private const val ARGUMENT_ITEM_ID = "argument_item_id"
        private const val ARGUMENT_SECTION_ID = "argument_section_id"
        private const val READER_DOCUMENT = "reader_document"
        private const val READER_HTML = "reader_html"

        /**
         * Every input goes into the arguments bundle so onCreate can read it back when the
         * fragment is recreated; partnerId may be null and is stored as null.
         */
        @JvmStatic
        fun newInstance(readerDocument: ReaderDocument, readerHtmlFile: String, itemId: String, sectionId: String, launchedFromInsideFlipboard: Boolean, partnerId: String?): ReaderBottomSheetFragment {
            val fragment = ReaderBottomSheetFragment()
            val arguments = Bundle()
            arguments.putParcelable(READER_DOCUMENT, readerDocument)
            arguments.putString(READER_HTML, readerHtmlFile)
            arguments.putBoolean(ARGUMENT_LAUNCHED_FROM_INSIDE_FLIPBOARD, launchedFromInsideFlipboard)
            arguments.putString(ARGUMENT_PARTNER_ID, partnerId)
            arguments.putString(ARGUMENT_ITEM_ID, itemId)
            arguments.putString(ARGUMENT_SECTION_ID, sectionId)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * A BehaviorSubject hands its latest event to each new subscriber; it starts empty, so anyone
     * subscribing before onAttach gets nothing until the first event.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()
    /**
     * Set in initBehavior during onCreateDialog; onStart and onStop read it, so they depend on the
     * dialog having been built first.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    /**
     * feedItem and section are assigned only when arguments exist; setupToolbar reads both, so
     * without arguments that access would throw for an uninitialized lateinit.
     */
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Only these two states trigger the snap back; collapsed, hidden and settling states
            // pass through unchanged.
            if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // Left empty because only state changes matter; slide offsets are ignored.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    /**
     * These defaults are passed as fallbacks to getBoolean and getString in onCreate, so they
     * remain when a key is missing.
     */
    private var readerDocument: ReaderDocument? = null
    private var launchedFromInsideFlipboard = false
    private var partnerId: String? = null

    /**
     * hide() hands out the subject as a plain Observable, so callers can subscribe but cannot push
     * events into it.
     */
    override fun lifecycleEvents(): Observable<FragmentEvent> = lifecycleSubject.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
        val arguments = getArguments()
        if (arguments != null) {
            launchedFromInsideFlipboard = arguments.getBoolean(ARGUMENT_LAUNCHED_FROM_INSIDE_FLIPBOARD, launchedFromInsideFlipboard)
            partnerId = arguments.getString(ARGUMENT_PARTNER_ID, partnerId)
            // Yields null when the key is missing; setupWebView then leaves the client's document
            // unassigned.
            readerDocument = BundleCompat.getParcelable(arguments, READER_DOCUMENT, ReaderDocument::class.java)

            // A missing section id is replaced by an empty string so the lookup always receives a
            // non-null argument.
            section = FlipboardManager.instance.user.getSectionById(arguments.getString(ARGUMENT_SECTION_ID) ?: "")
            // If the item id is missing or not found in the section, a newly constructed FeedItem
            // is used so the toolbar still receives an item.
            feedItem = section.findItem(arguments.getString(ARGUMENT_ITEM_ID)) ?: FeedItem()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog, which is
        // needed for its behavior property in initBehavior.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Inflated without a parent because setContentView places it inside the dialog's own sheet
        // container.
        @SuppressLint("InflateParams")
        val bottomSheetView = View.inflate(context, R.layout.reader_view_bottomsheet, null)
        dialog.setContentView(bottomSheetView)

        // initBehavior must run here so bottomSheetBehavior is set before onStart expands the
        // sheet.
        initBehavior(dialog)
        setupToolbar(bottomSheetView)
        setupWebView(bottomSheetView)

        // Back on key release finishes the whole host activity, not just the sheet; returning true
        // consumes it, while key-down and all other keys return false and keep default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                activity?.finish()
                return@setOnKeyListener true
            }
            false
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
        // Opens fully expanded. The callback added here snaps any drag or half-expanded state back to
        // expanded, so the sheet can't be pulled down to a partial height.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.addBottomSheetCallback(sheetCallback)
    }

    override fun onStop() {
        // Teardown callbacks emit their event before calling super, whereas setup callbacks emit
        // after super.
        lifecycleSubject.onNext(FragmentEvent.STOP)
        // Removing the callback here pairs with adding it in onStart, so repeated start and stop
        // cycles never register it twice.
        bottomSheetBehavior.removeBottomSheetCallback(sheetCallback)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    private fun initBehavior(dialog: BottomSheetDialog) {
        bottomSheetBehavior = dialog.behavior
    }

    private fun setupToolbar(bottomSheetView: View) {
        val toolbarView: FLToolbar = bottomSheetView.findViewById(R.id.toolbar)
        // The second flag is the inverse of launchedFromInsideFlipboard; partnerId may be null.
        toolbarView.configure(true, !launchedFromInsideFlipboard, partnerId)
        toolbarView.setupMenu(section, feedItem, false, feedItem, "detail", false)

        // Declaring a non-null MenuItem makes Kotlin check the platform return, so this throws if
        // setupMenu did not add menu_reader_view_mode.
        val readerViewItem: MenuItem = toolbarView.menu.findItem(R.id.menu_reader_view_mode)
        readerViewItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        readerViewItem.isEnabled = true
        readerViewItem.setIcon(R.drawable.ic_blnc_reader_filled)
        // Runs after setIcon so the replaced icon is tinted along with the rest.
        toolbarView.tintMenuIcons()

        // Each handled item dismisses the sheet first and returns true; any other id returns false
        // so the click is left for other handling.
        toolbarView.addMenuItemClickListener { item: MenuItem ->
            val id = item.itemId
            if (id == R.id.menu_reader_view_mode) {
                dialog?.dismiss()
                return@addMenuItemClickListener true
            } else if (id == R.id.menu_flip) {
                dialog?.dismiss()
                // The cast requires the host activity to be a FlipboardActivity.
                val navParams = SectionNavParams(activity as FlipboardActivity, section, "detail")
                FeedActionsHandler.openInfo(navParams, FeedActionInfo.ItemInfo(feedItem, topicName = feedItem.topicName))
                return@addMenuItemClickListener true
            } else if (id == R.id.menu_share_system) {
                dialog?.dismiss()
                val navParams = SectionNavParams(activity as FlipboardActivity, section, "detail")
                FeedActionsHandler.share2(navParams, CoreActionSource.ItemSource(feedItem))
                return@addMenuItemClickListener true
            }
            false
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(bottomSheetView: View) {
        val readerViewView: WebView = bottomSheetView.findViewById(R.id.reader_view_preview)
        readerViewView.setWebChromeClient(FlipboardWebChromeClient())
        // Needed because ReaderWebViewClient calls the page's loadDocument function once loading
        // finishes.
        readerViewView.getSettings().setJavaScriptEnabled(true)
        val readerWebViewClient = ReaderWebViewClient(bottomSheetView.getContext())
        readerViewView.setWebViewClient(readerWebViewClient)

        // onPageFinished reads this lateinit field, so it is assigned here, before
        // loadDataWithBaseURL starts the page load.
        readerDocument?.let { document ->
            readerWebViewClient.readerDocument = document
        }

        // The HTML string is loaded directly as text/html in UTF-8; with no HTML argument nothing
        // is loaded.
        arguments?.getString(READER_HTML)?.let { content ->
            readerViewView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "")
        }
    }
}
