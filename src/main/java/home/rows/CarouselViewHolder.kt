/*
 * Shows a carousel row as a horizontal RecyclerView that is itself this holder's root view. bind
 * copies the row's video items into the shared list `items` and stores the sectionId. The inner
 * adapter and the spacing decoration both read that list, so their adapter positions index
 * straight into it. The adapter gives every item the row's view type, as its ordinal, and maps it
 * back through RowViewType.entries to choose the large or small item layout. An item click sends
 * the bound video item, the stored sectionId and the clicked view to the event handler.
 */
package home.rows

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.AbstractVideoItem
import app.prefs.setTextOrHide as setOptionalText
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import time.DateFormatter

class CarouselViewHolder(
        parent: ViewGroup,
        private val eventHandler: RowEventHandler,
        private val viewType: RowViewType,
        recyclerView: RecyclerView = RecyclerView(parent.context))
    : HomeRowViewHolder(recyclerView) {

    /**
     * Lazy, so the dimension is first read when the decoration needs it; large carousels use
     * spacing_10 and all other types use spacing_12.
     */
    private val spacingPx: Int by lazy { computeSpacingPx() }
    private val adapter: CarouselAdapter
    /**
     * This one list is shared by the adapter and the decoration; bind replaces its contents in
     * place rather than swapping the reference.
     */
    private val items = mutableListOf<AbstractVideoItem<FeedItem>>()
    /**
     * bind must set this before any item click reads it.
     */
    private lateinit var sectionId: String

    inner class CarouselItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Reassigned on every bind, so a recycled holder reports the item it shows now.
         */
        private lateinit var videoItem : AbstractVideoItem<FeedItem>
        private val imageView: FLMediaView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_image)
        private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_title)
        private val durationView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_duration)
        private val publisherTitleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_publisher_title)
        /**
         * Nullable: bind skips the avatar and timestamp when the inflated layout has no such view.
         */
        private val publisherAvatarView: FLMediaView? = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_publisher_avatar)
        private val timestampView: TextView? = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_timestamp)

        init {
            // The listener reads videoItem when the click happens, not when the holder is created.
            itemView.setOnClickListener { itemView -> onItemClick(this@CarouselViewHolder, this, itemView)}
        }

        fun bind(item: AbstractVideoItem<FeedItem>) {
            this.videoItem = item

            val context = itemView.context
            ImageLoader.create(context)
                .validImage(item.image)
                .into(imageView)
            titleView.text = item.title

            val authorSectionLink = item.authorSectionLink
            publisherTitleView.text = authorSectionLink?.title

            // The duration is formatted as elapsed seconds, so 125 becomes "02:05"; a null or
            // blank result hides the view.
            val duration = item.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
            if (!duration.isNullOrBlank()) {
                durationView.visibility = View.VISIBLE
                durationView.text = duration
            } else {
                durationView.visibility = View.GONE
            }

            if (publisherAvatarView != null) {
                // Both branches set visibility, so a recycled holder never keeps the previous
                // item's avatar shown.
                if (authorSectionLink?.image != null) {
                    publisherAvatarView.visibility = View.VISIBLE
                    ImageLoader.create(itemView.context).validImage(authorSectionLink.image).into(publisherAvatarView)
                } else {
                    publisherAvatarView.visibility = View.GONE
                }
            }

            val dateCreated = item.dateCreated
            val formattedDate = dateCreated?.let { DateFormatter.formatTimestamp(it, itemView.context, false) }
            timestampView?.setOptionalText(formattedDate)
        }

        private fun onItemClick(carousel: CarouselViewHolder, holder: CarouselItemViewHolder, view: View) {
            // sectionId is read from the outer holder, so it is the one from the most recent row
            // bind.
            carousel.eventHandler.onItemClick(holder.videoItem, carousel.sectionId, view)
        }
    }

    init {
        // Horizontal and not reversed, so position 0 is at the start edge.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        adapter = CarouselAdapter()
        recyclerView.adapter = adapter
        // Only the first and last items get outer horizontal spacing
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // With 5 items, position 0 gets left spacing, 4 gets right spacing and 1–3 get
                // none. With a single item only the first branch matches, so it gets left spacing
                // only. A NO_POSITION value of -1 matches neither branch.
                val adapterPosition = parent.getChildAdapterPosition(view)
                when (adapterPosition) {
                    0 -> outRect.set(spacingPx, 0, 0, 0)
                    items.lastIndex -> outRect.set(0, 0, spacingPx, 0)
                }
            }
        })
    }

    private fun computeSpacingPx(): Int {
        val context = itemView.context
        return context.resources.getDimensionPixelSize(if (viewType == RowViewType.ITEM_CAROUSEL_LARGE) R.dimen.spacing_10 else R.dimen.spacing_12)
    }

    override fun bind(item: HomeRow) {
        // Throws ClassCastException if a different row type is bound here.
        item as CarouselRow
        items.clear()
        items.addAll(item.items)
        // The whole list is replaced, so every visible item is rebound rather than diffed.
        adapter.notifyDataSetChanged()
        this.sectionId = item.sectionId
    }

    fun createItemHolder(viewType: RowViewType, parent: ViewGroup): CarouselItemViewHolder {
        // Only the two carousel types have item layouts; any other type throws.
        val layoutId = when (viewType) {
            RowViewType.ITEM_CAROUSEL_LARGE -> R.layout.flipboard_tv_home_item_carousel_large
            RowViewType.ITEM_CAROUSEL_SMALL -> R.layout.flipboard_tv_home_item_carousel_small
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return CarouselItemViewHolder(view)
    }

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {

        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
            // The int is always viewType.ordinal from getItemViewType, so this maps it back to the
            // row's own carousel type.
            return when(RowViewType.entries[viewType]) {
                RowViewType.ITEM_CAROUSEL_LARGE,  RowViewType.ITEM_CAROUSEL_SMALL -> createItemHolder(
                        RowViewType.entries[viewType], parent)
                else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
            }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int {
            // Every position has the same type, so each holder in one carousel uses the same
            // layout.
            return viewType.ordinal
        }
    }
}
