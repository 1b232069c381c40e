/*
 * Backs an Android list with a fixed list. The count and items come straight from the list, and
 * item ids are positions. getView creates or recycles a row holder before handing it to the
 * subclass's bindView.
 */
package flipboard.activities

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * BaseAdapter over a fixed list. Subclasses fill a reused JsonExplorerItemViewHolder for each item.
 */
abstract class SimpleListAdapter<E>(private val items: List<E>) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): E {
        return items[position]
    }

    /**
     * The position is the id, so ids follow position and not identity.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemViewHolder: JsonExplorerItemViewHolder
        if (convertView == null) {
            itemViewHolder = JsonExplorerItemViewHolder(parent)
            itemViewHolder.row.tag = itemViewHolder
        } else {
            // A recycled row carries its holder in the tag. The image and texts are cleared so
            // values from the previous row do not remain where bindView sets nothing.
            itemViewHolder = convertView.tag as JsonExplorerItemViewHolder
            itemViewHolder.imageView.clear()
            itemViewHolder.titleView.text = null
            itemViewHolder.subtitleView.text = null
        }

        val context = parent.context
        bindView(context, itemViewHolder, getItem(position))
        return itemViewHolder.row
    }

    protected abstract fun bindView(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: E)

}
