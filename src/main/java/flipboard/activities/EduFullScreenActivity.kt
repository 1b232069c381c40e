/*
 * Shows a full-screen message built from a list of pages passed through intent extras: one page
 * fills a single sheet, and two or more go into a swipeable pager with a tab strip. The start
 * function writes five extras, and the private read functions parse them again from the intent
 * each time a value is needed. Both layouts show each page's HTML title and text, a
 * theme-dependent image URL or a default drawable, an action button and an optional close button.
 * Actions and dismissals are reported to UserCommsManager under the user comm id read from the
 * extras.
 */
package flipboard.activities

import ads2.UserCommsManager
import ads2.flipboardActivity
import ads2.getFlipboardActivity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.prefs.ViewUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import flipboard.util.ImageLoader
import java.io.Serializable

class EduFullScreenActivity: FlipboardActivity() {

    companion object {
        private const val intentExtraKeyEduFullScreenImageDrawableId = "intentExtraKeyEduFullScreenImageDrawableId"
        private const val intentExtraKeyEduFullScreenActionButtonTitle = "intentExtraKeyEduFullScreenActionButtonTitle"
        private const val intentExtraKeyEduFullScreenPages = "intentExtraKeyEduFullScreenPages"
        private const val intentExtraKeyEduFullScreenShowCloseButton = "intentExtraKeyEduFullScreenShowCloseButton"
        private const val intentExtraKeyEduUserCommId = "intentExtraKeyEduUserCommId"

        /**
         * Does nothing when pages is null or empty, so the activity is only launched with at least
         * one page. Both lists are cast to Serializable at runtime, so their instances must
         * implement it or the cast throws ClassCastException.
         */
        fun start(
            context: Context,
            userCommId: String,
            pages: List<UserCommsPage>?,
            defaultDrawableResId: List<Int>,
            primaryActionDisplay: String,
            showCloseButton: Boolean
        ) {
            if (!pages.isNullOrEmpty()) {
                Intent(context, EduFullScreenActivity::class.java).apply {
                    putExtra(intentExtraKeyEduFullScreenImageDrawableId, defaultDrawableResId as Serializable)
                    putExtra(intentExtraKeyEduFullScreenActionButtonTitle, primaryActionDisplay)
                    putExtra(intentExtraKeyEduUserCommId, userCommId)
                    putExtra(intentExtraKeyEduFullScreenPages, pages as Serializable)
                    putExtra(intentExtraKeyEduFullScreenShowCloseButton, showCloseButton)
                }.also {
                    context.startActivity(it)
                }
            }
        }
    }

    /**
     * A missing extra becomes an empty string rather than null, so the button text and the ids
     * passed to UserCommsManager are never null.
     */
    private fun readActionButtonTitle(intent: Intent): String {
        return intent.getStringExtra(intentExtraKeyEduFullScreenActionButtonTitle).orEmpty()
    }

    /**
     * Uses the typed getSerializableExtra from TIRAMISU on and the deprecated untyped one below
     * it. The result is cast to a list of pages without checking the element type, and a missing
     * extra yields an empty list.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun readPages(intent: Intent): List<UserCommsPage> {
        return (
            (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(intentExtraKeyEduFullScreenPages)
            } else {
                intent.getSerializableExtra(intentExtraKeyEduFullScreenPages, Serializable::class.java)
            }) as List<UserCommsPage>?
            ) ?: emptyList()
    }

    private fun readShowCloseButton(intent: Intent): Boolean {
        return intent.getBooleanExtra(intentExtraKeyEduFullScreenShowCloseButton, false)
    }

    private fun readUserCommId(intent: Intent): String {
        return intent.getStringExtra(intentExtraKeyEduUserCommId).orEmpty()
    }

    /**
     * Read the same way as the pages. A missing extra falls back to a one-item list holding a
     * transparent platform drawable, so first() in the single-sheet path always has an element.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun readDefaultDrawableIds(intent: Intent): List<Int> {
        return (
            (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(intentExtraKeyEduFullScreenImageDrawableId)
            } else {
                intent.getSerializableExtra(intentExtraKeyEduFullScreenImageDrawableId, Serializable::class.java)
            }) as List<Int>?
            ) ?: listOf(android.R.drawable.screen_background_light_transparent)
    }

    /**
     * Used when there are two or more pages; the adapter receives every extra at once and a
     * callback that finishes this activity when a page's close button is tapped.
     */
    private fun setupPager(intent: Intent) {
        swipeEnabled = false
        setContentView(R.layout.edu_multipage_container)
        val viewPager = findViewById<ViewPager2>(R.id.edu_multipage_viewpager)
        val tabLayout = findViewById<TabLayout>(R.id.edu_multipage_tablayout)
        viewPager.setAdapter(
            EduPagesAdapter(
                readUserCommId(intent),
                readActionButtonTitle(intent),
                readDefaultDrawableIds(intent),
                ViewUtils.isInDarkTheme(this),
                readShowCloseButton(intent),
                readPages(intent)
            ) {
                this@EduFullScreenActivity.finish()
            }
        )

        // The mediator adds one tab per adapter item and keeps the tab selection in step with the
        // pager. The empty lambda leaves each tab unlabelled. attach() must be called, or the link
        // is never made.
        TabLayoutMediator(tabLayout, viewPager) { tab: TabLayout.Tab, position: Int ->
        }.attach()

    }

    /**
     * Used when there is exactly one page. It fills the sheet layout inflated straight into the
     * activity instead of going through the adapter.
     */
    private fun setupSingleSheet(intent: Intent) {
        setContentView(R.layout.edu_full_screen_sheet)
        val page = readPages(intent).firstOrNull()
        findViewById<TextView>(R.id.edu_full_screen_sheet_title).text =
            page?.title?.run { HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY) }
        findViewById<TextView>(R.id.edu_full_screen_sheet_description).text =
            page?.text?.run { HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY) }
        findViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary).apply {
            setText(readActionButtonTitle(intent))
            setOnClickListener { onActionClicked(this@EduFullScreenActivity, intent, it) }
        }

        // The dark theme reads darkImage and the light theme reads image. If the chosen URL is
        // null or blank, the first default drawable is shown instead of loading from the network.
        val imageUrl = if(ViewUtils.isInDarkTheme(this)) {
            page?.darkImage?.mediumURL
        } else {
            page?.image?.mediumURL
        }
        val eduImage = findViewById<ImageView>(R.id.edu_full_screen_sheet_image)
        if(imageUrl.isNullOrBlank()) {
          eduImage.setImageResource(readDefaultDrawableIds(intent).first())
        }else{
            ImageLoader.create(this)
                .url(imageUrl)
                .into(eduImage)
        }

        // When hidden, the button is set to GONE and no click listener is attached.
        findViewById<ImageButton>(R.id.edu_full_screen_close_button).apply {
            if (readShowCloseButton(intent)) {
                setOnClickListener { onCloseClicked(this@EduFullScreenActivity, intent, it) }
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

    }

    /**
     * Reports the action with this activity and its screen name. The activity stays open
     * afterwards.
     */
    private fun onActionClicked(it: EduFullScreenActivity, intent: Intent, view: View) {
        UserCommsManager.onActionTaken(
            readUserCommId(intent),
            it,
            screenName
        )
    }

    /**
     * Reports the dismissal before finishing, so the report is sent even though the activity then
     * closes.
     */
    private fun onCloseClicked(it: EduFullScreenActivity, intent: Intent, view: View) {
        UserCommsManager.onDismissed(readUserCommId(intent))
        it.finish()
    }

    /**
     * Built from the comm id, so the id "abc" gives "edu_full_screen_abc". A missing id leaves
     * just the prefix.
     */
    override fun getScreenName(): String {
        return "edu_full_screen_${readUserCommId(intent)}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The page count picks the layout. For example, a size of 1 uses the single sheet, a size
        // of 3 falls in 2..Int.MAX_VALUE and uses the pager, and 0 (including a null intent)
        // finishes right away.
        when (val pageCount = (intent?.let { readPages(it) } ?: emptyList()).size) {
            1 -> setupSingleSheet(intent)
            in 2..Int.MAX_VALUE -> setupPager(intent)
            else -> finish()
        }

        // A back press reports a dismissal in the same way as the close buttons.
        addOnBackPressedListener { trackDismiss(this) }
    }

    /**
     * Reads the comm id from the given activity's intent and reports the dismissal. It returns
     * false in every case.
     */
    private fun trackDismiss(eduFullScreenActivity: EduFullScreenActivity): Boolean {
        eduFullScreenActivity
            .let {
                it.intent
            }
            .also {
                UserCommsManager.onDismissed(readUserCommId(it))
            }
        return false
    }

    /**
     * Gets all its data through the constructor and passes the per-page constants on to each
     * holder it creates. onCloseClicked is the activity's finish callback.
     */
    private class EduPagesAdapter(
        private val eduId: String,
        private val actionText: String,
        private val defaultImageResIds: List<Int>,
        private val isInDarkTheme: Boolean,
        private val showCloseButton: Boolean,
        private val pages: List<UserCommsPage>,
        private val onCloseClicked: () -> Unit,
    ) : RecyclerView.Adapter<EduPagesAdapter.EduPageViewHolder>() {
        override fun onBindViewHolder(holder: EduPageViewHolder, position: Int) {
            // Only the last page shows the action button. For example, with 3 pages lastIndex is
            // 2, so positions 0 and 1 hide it.
            val showActionButton = pages.lastIndex == position
            holder.bind(pages[position], position, isInDarkTheme, showActionButton)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EduPageViewHolder {
            // Each page inflates the same sheet layout as the single-page path, so the view ids
            // below match the ones used in the activity.
            return LayoutInflater.from(parent.context)
                .inflate(R.layout.edu_full_screen_sheet, parent, false).let {
                    EduPageViewHolder(eduId, actionText, defaultImageResIds, showCloseButton, onCloseClicked, it)
                }
        }

        override fun getItemCount(): Int {
            return pages.size
        }

        /**
         * Looks up its child views once when created, so bind only changes their content when a
         * recycled holder is reused for another page.
         */
        class EduPageViewHolder(
            private val eduId: String,
            private val actionText: String,
            private val defaultImageResIds: List<Int>,
            private val showCloseButton: Boolean,
            private val onCloseClicked: () -> Unit,
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            private val titleView = itemView.findViewById<TextView>(R.id.edu_full_screen_sheet_title)
            private val descriptionView = itemView.findViewById<TextView>(R.id.edu_full_screen_sheet_description)
            private val imageView = itemView.findViewById<ImageView>(R.id.edu_full_screen_sheet_image)
            private val actionButton = itemView.findViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary)
            private val closeButton = itemView.findViewById<ImageButton>(R.id.edu_full_screen_close_button)

            /**
             * Finds the hosting activity through the item view, both for the call and for its
             * screen name.
             */
            private fun onActionClicked(holder: EduPageViewHolder, view: View) {
                UserCommsManager.onActionTaken(
                    holder.eduId,
                    holder.itemView.flipboardActivity,
                    holder.itemView.flipboardActivity.screenName
                )
            }

            /**
             * Reports the dismissal first, then runs the callback that finishes the activity.
             */
            private fun onCloseButtonClicked(holder: EduPageViewHolder, view: View) {
                UserCommsManager.onDismissed(holder.eduId)
                holder.onCloseClicked()
            }

            fun bind(page: UserCommsPage, position: Int, isInDarkTheme: Boolean, showActionButton: Boolean) {
                titleView.text = page.title?.run {
                    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
                descriptionView.text = page.text?.run {
                    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
                }

                val imageUrl = if (isInDarkTheme) {
                    page.darkImage?.mediumURL
                } else {
                    page.image?.mediumURL
                }
                // The default drawables are matched to pages by index. For example, with two
                // default ids, a third page with no image URL gets no resource set.
                if (imageUrl.isNullOrEmpty()) {
                    defaultImageResIds.getOrNull(position)?.let {
                        imageView.setImageResource(it)
                    }
                } else {
                    ImageLoader.create(itemView.context)
                        .url(imageUrl)
                        .into(imageView)
                }

                // On pages other than the last, INVISIBLE hides the button but keeps its space in
                // the layout. The close button below uses GONE instead.
                if (showActionButton) {
                    actionButton.setText(actionText)
                    actionButton.setOnClickListener {
                        onActionClicked(this, it)
                    }
                    actionButton.visibility = View.VISIBLE
                } else {
                    actionButton.visibility = View.INVISIBLE
                }

                // The same value applies to every page, so the close button is shown on all pages
                // or on none.
                if (showCloseButton) {
                    closeButton.setOnClickListener { onCloseButtonClicked(this, it) }
                    closeButton.visibility = View.VISIBLE
                } else {
                    closeButton.visibility = View.GONE
                }
            }

        }

    }

}
