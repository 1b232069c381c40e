/*
 * Fills list rows for the levels of navigation around one section and one feed item. Each
 * NavigationTarget value maps to a row built from the manager's section list, the given section,
 * or the given item. Rows come from SimpleListAdapter, which clears a recycled holder before this
 * bindView fills it.
 */
package flipboard.activities

import android.content.Context
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import time.format

internal class SectionItemAdapter(
        private val section: Section,
        private val item: FeedItem,
        listItems: List<NavigationTarget>
) : SimpleListAdapter<NavigationTarget>(listItems) {

    override fun bindView(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: NavigationTarget) {
        when (adapterItem) {
            NavigationTarget.ALL_SECTIONS -> {
                holder.imageView.setImageResource(R.drawable.ic_logo)
                holder.titleView.setText(R.string.json_explorer_all_sections_title)
                // The subtitle count is the number of sections the manager holds when the row is
                // bound.
                holder.subtitleView.text = context.getString(
                        R.string.json_explorer_all_sections_subtitle,
                        FlipboardManager.instance.sections.size)
            }
            NavigationTarget.SECTION -> {
                // The cover item's image is preferred; otherwise the image is loaded from
                // section.imageUrl. Both paths show the gray placeholder while loading.
                val image = section.coverItem?.availableImage
                if (image != null) {
                    ImageLoader.create(context)
                            .placeholder(R.drawable.light_gray_box)
                            .load(image)
                            .into(holder.imageView)
                } else {
                    ImageLoader.create(context)
                            .placeholder(R.drawable.light_gray_box)
                            .loadUrl(section.imageUrl)
                            .into(holder.imageView)
                }
                holder.titleView.text = section.title
                holder.subtitleView.text = context.getString(
                        R.string.json_explorer_section_subtitle,
                        section.sectionId,
                        section.items.size)
            }
            NavigationTarget.ITEM -> {
                // With no image, nothing is loaded and the image view keeps the cleared state
                // SimpleListAdapter left it in.
                val image = item.availableImage
                if (image != null) {
                    ImageLoader.create(context)
                            .placeholder(R.drawable.light_gray_box)
                            .load(image)
                            .into(holder.imageView)
                }
                val title = item.title
                // A null title falls back to the item's text.
                holder.titleView.text = title ?: item.text
                val timestamp = item.dateCreated
                // Only positive timestamps are formatted, and a null result from format becomes an
                // empty string. Example: a dateCreated of 0 gives "", so the subtitle shows only
                // the service and the type.
                val dateCreatedString = if (timestamp > 0) timestamp.format(context) ?: "" else ""
                holder.subtitleView.text = context.getString(
                        R.string.json_explorer_item_subtitle,
                        item.service,
                        item.type,
                        dateCreatedString)
            }
            NavigationTarget.ITEM_COMMENTARY -> {
                val title = item.title
                holder.titleView.text = title ?: item.text
                holder.subtitleView.setText(R.string.json_explorer_item_commentary_subtitle)
            }
            // TOP binds nothing, so its row keeps the holder's blank or reset content.
            NavigationTarget.TOP -> {
            }
        }
    }

}
