package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import flipboard.space.TopicSpaceSubsectionsBar

/**
 * The header at the top of a section page. It holds either the page's toolbar or one of the
 * headers that take its place: the section's own title (with its subsections), an author's name,
 * a preview note, a franchise title or a subsection title with an up button.
 */
class SectionHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var toolbarView: FLToolbar? = null

    /** The toolbar set with [setToolbar], if any. */
    val toolbar: FLToolbar?
        get() = toolbarView

    init {
        orientation = VERTICAL
    }

    fun setToolbar(toolbar: FLToolbar) {
        toolbarView?.let { removeView(it) }
        toolbarView = toolbar
        addView(toolbar, 0)
    }

    private fun addTitle(text: CharSequence?): TextView {
        val titleView = TextView(context)
        titleView.id = R.id.header_title
        titleView.text = text
        addView(titleView)
        return titleView
    }

    /** The section's title alone, with the bar of its subsections when it has some. */
    fun showHeaderOnly(
        section: Section,
        parentSection: Section?,
        navFrom: String,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: TopicSpaceController.ParcelHolder?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    ) {
        removeAllViews()
        addTitle((parentSection ?: section).title)
        if (!subsections.isNullOrEmpty()) {
            val bar = TopicSpaceSubsectionsBar(context)
            bar.setSubsections(subsections, section.remoteId, subsectionsBarState) { onSubsectionSelected?.invoke(it) }
            addView(bar)
        }
    }

    /** The name of the author whose section this is. */
    fun showAuthorHeader(section: Section) {
        removeAllViews()
        addTitle(section.title)
    }

    /** The section's title, for a section shown before it is followed. */
    fun showPreviewHeader(section: Section) {
        removeAllViews()
        addTitle(section.title)
    }

    /** The title of the franchise the page's items belong to. */
    fun showFranchiseHeader(section: Section, franchiseMeta: FranchisePage?) {
        removeAllViews()
        addTitle(franchiseMeta?.title ?: section.title)
    }

    /**
     * A subsection's [title] in [textColor], with an up button calling [onUpClickListener]; tapping
     * the title calls [onTitleClicked].
     */
    fun showSubsectionHeader(title: CharSequence?, textColor: Int, onUpClickListener: View.OnClickListener?, onTitleClicked: () -> Unit) {
        removeAllViews()
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        val upButton = ImageView(context)
        upButton.setImageResource(R.drawable.ic_arrow_back)
        upButton.setOnClickListener(onUpClickListener)
        row.addView(upButton)
        val titleView = TextView(context)
        titleView.id = R.id.header_title
        titleView.text = title
        titleView.setTextColor(textColor)
        titleView.setOnClickListener { onTitleClicked() }
        row.addView(titleView)
        addView(row)
    }
}
