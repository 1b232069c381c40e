/*
 * Binds one Section to a JSON explorer row. The image comes from the section's preview item when
 * that item has an available image, otherwise from the section's image URL. A gray placeholder
 * shows while the image loads. The subtitle depends on how many subsections the section has.
 */
package flipboard.activities

import android.content.Context

import flipboard.core.R
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionCardAdapter(listItems: List<Section>) : SimpleListAdapter<Section>(listItems) {
    override fun bindView(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: Section) {
        val item = adapterItem.previewItem
        val availableImage = item?.availableImage
        // A null preview item also leads to the URL branch.
        if (availableImage != null) {
            ImageLoader.create(context)
                    .placeholder(R.drawable.light_gray_box)
                    .load(availableImage)
                    .into(holder.imageView)
        } else {
            ImageLoader.create(context)
                    .placeholder(R.drawable.light_gray_box)
                    .loadUrl(adapterItem.imageUrl)
                    .into(holder.imageView)
        }

        holder.titleView.text = adapterItem.title
        val sectionsCount = adapterItem.subsections.size
        // With zero subsections a fixed empty text is shown; otherwise the content type and the
        // count fill the format, so three subsections give a count of 3.
        if (sectionsCount == 0) {
            holder.subtitleView.setText(R.string.json_explorer_section_subtitle_empty)
        } else {
            holder.subtitleView.text =
                    context.getString(R.string.json_explorer_section_subtitle, adapterItem.contentType, sectionsCount)
        }
    }
}
