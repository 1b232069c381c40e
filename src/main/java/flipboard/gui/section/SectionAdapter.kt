/*
 * Turns a list of BaseListItem into RecyclerView rows. Each item's viewType decides which holder
 * is created: 0 gives a header and 1 gives a list row. onBindViewHolder then passes the item at
 * that position to the holder's bind. A header shows a title and action text, while a list row
 * shows either a section action or an action card with an image, a service badge and an optional
 * tinted action icon. Replacing the list through setItems forces every row to rebind.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import app.prefs.ViewUtils

class SectionAdapter : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>() {

    /**
     * The JVM setter is renamed so it does not clash with setItems(List); assigning items directly
     * does not call notifyDataSetChanged, so the rows are not redrawn.
     */
    @set:JvmName("assignItems")
    var items: List<BaseListItem> = emptyList()

    /** Replaces the whole list and redraws it. */
    fun setItems(items: List<BaseListItem>) {
        this.items = items
        // Every visible row is rebound, with no per-item diff.
        notifyDataSetChanged()
    }


    /**
     * Any viewType other than 0 or 1 throws as soon as such a row is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder =
            when (viewType) {
                0 -> HeaderViewHolder(parent)
                1 -> ItemViewHolder(parent)
                else -> throw IllegalArgumentException("Unknown view type: $viewType")
            }

    override fun getItemCount() = items.size

    /**
     * Each item picks its own holder, so its viewType must match the cases in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = items[position].viewType

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) =
            holder.bind(items[position])


    private class HeaderViewHolder(parent: ViewGroup) : SectionViewHolder(
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_header, parent, false)
    ) {

        private val titleView: TextView = itemView.findViewById(R.id.list_header_title)
        private val actionView: TextView = itemView.findViewById(R.id.list_header_action)

        override fun bind(item: BaseListItem) {
            // Items with viewType 0 must be TextAction, or this cast throws ClassCastException.
            val firstHeader = item as TextAction
            titleView.text = firstHeader.title
            ViewUtils.setTextOrHide(actionView, firstHeader.actionName)
            // Holders are reused, so the listener is replaced on every bind to point at the
            // current item.
            actionView.setOnClickListener { firstHeader.doAction() }
        }
    }


    private class ItemViewHolder(parent: ViewGroup) : SectionViewHolder(
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item, parent, false)
    ) {
        private val iconView: ImageView = itemView.findViewById(R.id.list_item_icon)
        private val badgeView: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)
        private val titleView: TextView = itemView.findViewById(R.id.list_item_title)
        private val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)
        private val actionView: ImageView = itemView.findViewById(R.id.list_item_action)
        override fun bind(item: BaseListItem) {
            // Each branch sets badge and action visibility itself, because a recycled holder still
            // shows whatever the previous item left there.
            when (item) {
                // Headers are bound by HeaderViewHolder.
                is TextAction -> Unit
                is SectionActionItem -> {
                    iconView.setImageResource(item.actionIconResId)
                    badgeView.visibility = View.GONE
                    titleView.text = item.actionName
                    ViewUtils.setTextOrHide(descriptionView, item.actionDescription)
                    actionView.visibility = View.GONE
                    itemView.setOnClickListener { item.doAction() }
                }
                is ActionCardItem -> {
                    // The placeholder shows until loading ends; clipRound drops the border, and
                    // validImage is used in place of image whenever it is non-null.
                    ImageLoader.create(itemView.context)
                            .placeholder(item.placeholderResId)
                            .let { if (item.clipRound) it.noBorder() else it }
                            .apply {  if (item.validImage!=null) validImage(item.validImage).into(iconView)
                                        else image(item.image).into(iconView) }

                    // The badge is visible only when a service icon is found; a null result hides
                    // it.
                    FlipboardManager.getInstance().getServiceIcon(item.service, null)
                            ?.let {
                                badgeView.setBadgeUrl(it)
                                badgeView.visibility = View.VISIBLE
                            }
                            ?: run { badgeView.visibility = View.GONE }

                    titleView.text = item.title
                    ViewUtils.setTextOrHide(descriptionView, item.description)

                    itemView.setOnClickListener { item.openItem() }

                    // A zero resource id means no action icon, so the view is hidden.
                    if (item.actionIconResId != 0) {
                        itemView.context.run {
                            // The tint is applied only when a tint colour id is non-zero; a null
                            // drawable still reaches setImageDrawable, which clears the old icon
                            // while the view stays visible.
                            ViewUtils.getDrawable(this, item.actionIconResId)?.let { drawable ->
                                if (item.actionIconTintColorResId != 0) {
                                    ViewUtils.tint(drawable, ViewUtils.getColor(this, item.actionIconTintColorResId))
                                } else {
                                    drawable
                                }
                            }
                        }.also { actionView.setImageDrawable(it) }
                        actionView.visibility = View.VISIBLE
                    } else {
                        actionView.visibility = View.GONE
                    }

                    // This is set even while the view is hidden; a null doAction makes the click
                    // do nothing.
                    actionView.setOnClickListener { item.doAction?.invoke() }
                }
            }
        }
    }

    /**
     * A shared base lets the adapter bind every row through a single bind call.
     */
    abstract class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: BaseListItem)
    }
}
