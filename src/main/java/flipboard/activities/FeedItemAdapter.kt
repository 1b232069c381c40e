/*
 * Binds each FeedItem into a JSON explorer row: an image with a grey placeholder, the title or, if
 * absent, the item's text, and a subtitle built from service, type and creation date.
 */
package flipboard.activities

import android.content.Context
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import time.toDateString

class FeedItemAdapter(listItems: List<FeedItem>) : SimpleListAdapter<FeedItem>(listItems) {
    override fun bindView(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: FeedItem) {
        ImageLoader.create(context)
                .placeholder(R.drawable.light_gray_box)
                .load(adapterItem.availableImage)
                .into(holder.imageView)
        holder.titleView.text = adapterItem.title ?: adapterItem.text

        // A dateCreated of 0 or less counts as unset and gives an empty date part in the subtitle.
        val subtitle = adapterItem.dateCreated.takeIf { it > 0L }?.let { timestamp ->
            timestamp.toDateString(context)
        } ?: ""
        holder.subtitleView.text = context.getString(R.string.json_explorer_item_subtitle, adapterItem.service, adapterItem.type, subtitle)
    }
}
