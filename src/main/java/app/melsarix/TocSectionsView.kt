/*
 * Shows table-of-contents sections as a vertical grid of magazine tiles inside a RecyclerView that
 * the caller places in its layout. The column count is fixed once, at construction, from the
 * available width divided by the minimum tile width. setSections replaces the backing list and
 * refreshes the whole adapter. Clicking a tile passes its section to onClickSection.
 */
package app.melsarix

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager

internal class TocSectionsView(context: Context, private val onClickSection: (TocSection) -> Unit) {
    val recyclerView = RecyclerView(context)
    private val adapter = SectionAdapter()
    private val sections = mutableListOf<TocSectionHolder>()

    init {
        // On tablets the grid spans the profile width resource instead of the full screen width.
        val deviceWidth = if (FlipboardManager.instance.isTablet) context.resources.getDimensionPixelSize(R.dimen.profile_width) else context.resources.displayMetrics.widthPixels
        val sizeResource = context.resources.getDimensionPixelSize(R.dimen.tile_min_width)
        // Integer division rounds down: a 1080px width with a 320px minimum tile gives 3 columns.
        val numColumns = deviceWidth / sizeResource
        recyclerView.layoutManager = GridLayoutManager(context, numColumns, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(context, numColumns))
        recyclerView.adapter = adapter
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    fun setSections(tocSections: List<TocSection>) {
        sections.clear()
        sections += tocSections.map { TocSectionHolder(it) }
        // The whole list is replaced, so every item is refreshed without diffing.
        adapter.notifyDataSetChanged()
    }

    private inner class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? SectionViewHolder)?.bind(sections[position], position)
        }

        override fun getItemCount(): Int = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // All rows share one view type, so viewType is not used.
            return SectionViewHolder(parent)
        }
    }

    private inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

        private val tileView = itemView as MagazineTileView
        /**
         * bind must set this before a click arrives, because the click listener reads it.
         */
        private lateinit var item: TocSectionHolder
        init {
            // The listener is attached once per holder and reads the current item, so it follows
            // the item through recycling and rebinding.
            tileView.setOnClickListener { onClickSection(item.tocSection) }
        }

        fun bind(item: TocSectionHolder, position: Int) {
            this.item = item
            // The colour index is position modulo four, so position 5 uses placeholder_2.
            tileView.bindTocSection(item.tocSection, SectionActions.placeholderColors[position % SectionActions.placeholderColors.size])
        }
    }
}
