/*
 * Lists every page template as a vertical card with its name, description and one or two preview
 * views, and marks templates that do not fit the current screen. The full list drives positions
 * and counts. A lazily computed subset, derived from the activity's content view size in dp,
 * decides which templates are available. Tapping a row adds a detail fragment over the activity's
 * content area.
 */
package flipboard.activities

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.PageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

internal class SectionPageTemplateAdapter(
        private val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    private val templates: List<SectionPageTemplate> = PageTemplates.all
    /**
     * Deferred until getView first reads availableTemplates, so the content view has been laid
     * out; computing earlier could read a width and height of zero.
     */
    private val templatesLazy = lazy { computeTemplates() }
    private val itemSpacing: Int = activity.resources.getDimensionPixelSize(R.dimen.item_space)

    private fun computeTemplates(): List<SectionPageTemplate> {
        val density = activity.resources.displayMetrics.density
        // Converts pixels to dp by dividing by density and truncating: a 1080 px wide view at
        // density 2.75 gives a minimum of 392, and the height gives the maximum the same way.
        val minPageSize = (activity.contentView2.width / density).toInt()
        val maxPageSize = (activity.contentView2.height / density).toInt()
        return PageTemplates.forSize(minPageSize, maxPageSize)
    }

    private val availableTemplates by templatesLazy

    override fun getItem(position: Int): SectionPageTemplate {
        // Positions index the full template list, not the available subset, so unavailable
        // templates still appear as rows.
        return templates[position]
    }

    override fun getCount(): Int {
        return templates.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        val padding = container.resources.getDimensionPixelSize(R.dimen.item_space_extra)
        container.setPadding(padding, padding, padding, padding)

        val nameText = FLStaticTextView(activity)
        nameText.text = "Name: " + item.name
        container.addView(nameText)

        val descriptionText = FLStaticTextView(activity)
        descriptionText.text = ("Description: " + item.description)
        container.addView(descriptionText)

        if (!availableTemplates.contains(item)) {
            val unavailableText = FLStaticTextView(activity)
            unavailableText.text = "Unavailable for pagination on this device"
            container.addView(unavailableText)
        }

        val samplesLayout = LinearLayout(activity)
        samplesLayout.orientation = LinearLayout.HORIZONTAL
        samplesLayout.gravity = Gravity.CENTER_VERTICAL
        // Width 0 with weight 10 lets the portrait preview take its share of the row: on tablets
        // it gets 10 of 25 parts, otherwise the whole row.
        val portraitLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10f)
        samplesLayout.addView(SectionTemplatePreviewView(activity, item, true, availableTemplates.contains(item)),
                portraitLayoutParams)

        if (FlipboardManager.instance.isTablet) {
            val landscapeLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15f)
            landscapeLayoutParams.leftMargin = itemSpacing
            samplesLayout.addView(SectionTemplatePreviewView(activity, item, false, availableTemplates.contains(item)),
                    landscapeLayoutParams)
        }

        container.addView(samplesLayout)
        return container
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = getItem(position)
        val fragment = TemplateDetailFragment(item)
        // Adds rather than replaces, so the detail view is layered on top of what
        // android.R.id.content already shows.
        activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .commit()
    }
}
