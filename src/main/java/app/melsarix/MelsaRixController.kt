/*
 * Shows a user's magazines and boards as tiles in a RecyclerView grid, with full-width header and
 * custom-feed-info rows, and keeps the grid in step with section remove and update events from the
 * user event bus. The constructor works out the column count and installs the layout manager,
 * spacing, adapter and, optionally, drag-to-reorder. Callers then fill the grid through
 * setMagazines or setMagazineSections. The items list is the shared state: the adapter reads it,
 * and menu actions, drags and bus events change it and then notify the adapter. Dropping a dragged
 * magazine sends a move request and refetches the user's magazines.
 */
package app.melsarix

import ads.reporting.MagazineHelper
import ads.reporting.SectionBoardActions
import ads2.ActivityNavigator
import ads2.getFlipboardActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.settings.FeatureSettingsFragment
import text.StringFormatter.format as formatString
import text.observeOnMain
import text.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.OverflowMenu
import flipboard.gui.bindView
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRemoveRequest
import flipboard.service.SectionRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserData
import flipboard.toolbox.usage.UsageEvent
import reorder.ReorderTouchCallback
import observers.EmptyConsumer
import rx.bindToLifecycle

/**
 * hasActionMenu is passed through to every tile bind, and canReorderItems decides whether a touch
 * helper is attached. onBoardRemovedListener receives the board count left after a board is
 * removed.
 */
class MelsaRixController(magazineRecyclerView: RecyclerView, canReorderItems: Boolean, private val hasActionMenu: Boolean, private val onBoardRemovedListener: ((Int) -> Unit)?) {

    private val recyclerView: RecyclerView = magazineRecyclerView
    private val adapter: GridAdapter

    private val items: MutableList<MelsaRixItem>
    private val activity: FlipboardActivity
    /**
     * On tablets this is the profile_width dimension; on other devices it is the full screen width
     * in pixels.
     */
    private val gridWidth: Int
    /**
     * Integer division, so leftover width is dropped. For example, 1080 px over a 300 px minimum
     * tile gives 3 columns.
     */
    private val columnCount: Int

    private var isContributorLayout = false
    private var itemActionListener: ItemActionListener? = null
    /**
     * Set only when setMagazineSections lists boards as tiles. Each bus removal lowers it by one,
     * never below 0.
     */
    private var boardCount = 0

    init {
        adapter = GridAdapter()
        items = mutableListOf()
        activity = magazineRecyclerView.getFlipboardActivity()
        gridWidth = if (FlipboardManager.instance.isTablet) activity.resources.getDimensionPixelSize(R.dimen.profile_width) else activity.resources.displayMetrics.widthPixels
        columnCount = gridWidth / activity.resources.getDimensionPixelSize(R.dimen.tile_min_width)
        val layoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)
        magazineRecyclerView.layoutManager = layoutManager
        magazineRecyclerView.addItemDecoration(GridSpacingItemDecoration(magazineRecyclerView.context, columnCount))
        magazineRecyclerView.adapter = adapter
        // Headers and the custom feed info row span the whole grid width
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val itemType = adapter.getItemViewType(position)
                return if (itemType == TYPE_HEADER || itemType == TYPE_CUSTOM_FEED_INFO) columnCount else 1
            }
        })
        magazineRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made each time the view attaches, and bindToLifecycle ties
                // it to the recycler view. Results arrive on the main thread, so items is only
                // changed there. SectionRequest subtypes other than remove and update pass the
                // filter but are ignored.
                UserData.eventBus.events()
                        .filter { it is SectionRequest }
                        .map { it as SectionRequest }
                        .bindToLifecycle(recyclerView)
                        .observeOnMain()
                        .doOnNext { event ->
                            if (event is SectionRemoveRequest) {
                                // Remove
                                removeSection(event.section)
                            } else if (event is SectionUpdateRequest) {
                                // Update
                                updateSection(event.section)
                            }
                        }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        // Which tiles may be dragged is decided per item by GridAdapter.canDrag.
        if (canReorderItems) {
            val callback: ItemTouchHelper.Callback = ReorderTouchCallback(adapter, layoutManager, true)
            val itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper.attachToRecyclerView(magazineRecyclerView)
        }
    }

    /**
     * Only board tiles (GridMagazineItem) are matched, by remote id. A null section, a null remote
     * id or no match changes nothing. For example, with 3 boards, removing one calls the listener
     * with 2.
     */
    private fun removeSection(section: Section?) {
        if (section != null && section.remoteId != null) {
            val item = items.find { it is MelsaRixItem.GridMagazineItem && it.tocSection.remoteid == section.remoteId }
            if (item != null) {
                items.remove(item)
                adapter.notifyDataSetChanged()

                boardCount = (boardCount - 1).coerceAtLeast(0)
                onBoardRemovedListener?.invoke(boardCount)
            }
        }
    }

    /**
     * Reloads the board info and replaces the matching grid item with it.
     */
    private fun updateSection(section: Section) {
        // The board is fetched by boardId off the main thread. The matching tile is looked up only
        // when the response arrives, so its index reflects the list at that moment. An empty
        // result list, or a tile that no longer exists, leaves the grid unchanged.
        FlipboardManager.instance.configProvider.apiService.getBoardInfo(section.boardId)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { response ->
                    val tocSection = response.results.firstOrNull() ?: return@doOnNext

                    val item = items.find { it is MelsaRixItem.GridMagazineItem && it.tocSection.remoteid == section.remoteId }
                    val pos = items.indexOf(item)
                    if (item != null) {
                        items[pos] = MelsaRixItem.GridMagazineItem(tocSection)
                        adapter.notifyDataSetChanged()
                    }
                }.subscribe(EmptyConsumer())
    }

    /**
     * True only in the layout built by setMagazineSections, and only for profile tiles whose
     * author is the signed-in user. Both dragging and the move-to-top entry depend on this.
     */
    private fun isMovableOwnMagazine(melsaRixItem: MelsaRixItem): Boolean {
        return isContributorLayout && melsaRixItem is MelsaRixItem.GridProfileItem &&
                melsaRixItem.magazine.author.userid == FlipboardManager.instance.user.uid
    }

    /**
     * Menu entries depend on the item type. Header and placeholder items add no entries, although
     * show is still called for them.
     */
    private fun showItemMenu(melsaRixItem: MelsaRixItem, position: Int, anchor: View) {
        val overflowMenu = OverflowMenu(activity, anchor)
        when (melsaRixItem) {
            is MelsaRixItem.GridProfileItem -> {
                val magazine = melsaRixItem.magazine
                if (isMovableOwnMagazine(melsaRixItem)) {
                    // A magazine already at index 0 gets no move-to-top entry.
                    if (position != 0) {
                        overflowMenu.addItemById(R.string.action_sheet_move_to_top) {
                            moveMagazineToTop(position, magazine)
                        }
                    }
                }
                val section = FlipboardManager.instance.user.getSectionById(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, false)
                if (FlipboardManager.instance.user.uid == magazine.author.userid) {
                    // only show edit options for magazines you own
                    FeedUpdater.updateFeed(section, false, false)
                    section.loadDetails()

                    val editSectionMenu = formatString(activity.getString(R.string.action_sheet_edit_section_format), magazine.title)
                    overflowMenu.addItemByTitle(editSectionMenu) {
                        openSectionEditor(section, magazine)
                    }
                }

                SectionActions.showMenu(overflowMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
            }
            is MelsaRixItem.GridMagazineItem -> {
                val tocSection = melsaRixItem.tocSection
                // Boards without a boardId get no entries at all.
                if (tocSection.boardId != null) {
                    // The user's own section is reused when one exists. Otherwise a section is
                    // built from the TOC entry and given the "board" feed type.
                    var section: Section? = FlipboardManager.instance.user.getSectionByRemoteId(tocSection.remoteid)
                    if (section == null) {
                        section = Section(tocSection)
                        section.sectionInfo.setFeedType("board")
                    }
                    // Boards without a root topic get the edit entry; boards with one get the
                    // personalize entry instead.
                    if (tocSection.rootTopic == null) {
                        val editSectionMenu = formatString(activity.getString(R.string.action_sheet_edit_section_format), tocSection.title)
                        overflowMenu.addItemByTitle(editSectionMenu) { openSectionOptions(section) }
                    } else {
                        overflowMenu.addItemById(R.string.magazine_menu_personalize) {
                            openPersonalizeBoard(section)
                        }
                    }
                    SectionActions.showMenu(overflowMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
                }
            }
            is MelsaRixItem.GridHeaderItem -> {}
            is MelsaRixItem.GridPlaceholderItem -> {}
        }
        overflowMenu.show()
    }

    /**
     * The local list is reordered first, and then the server request is sent with its result
     * ignored. For example, with i = 4 the item moves to index 0 and items 0 to 3 shift to 1 to 4.
     * As in onDrop, a null target stands for the top position, but no refetch follows here.
     */
    private fun moveMagazineToTop(i: Int, magazine: Magazine) {
        items.add(0, items.removeAt(i))
        adapter.notifyItemMoved(i, 0)
        FlipboardManager.instance.configProvider.apiService.moveMagazine(magazine.magazineTarget, null)
                .subscribeOnIo()
                .subscribe(EmptyConsumer())
    }

    private fun openSectionEditor(section: Section, magazine: Magazine) {
        MagazineHelper.showMagazineMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
    }

    private fun openSectionOptions(section: Section?) {
        SectionBoardActions.showSectionOptions(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
    }

    private fun openPersonalizeBoard(section: Section?) {
        // showItemMenu's board branch always assigns a section before building this entry, so the
        // non-null assertion holds for that caller.
        BoardCustomizePresenter.Companion.show(activity, section!!, UsageEvent.MethodEventData.overflow_menu, "profile")
    }

    private fun openBoardCreator() {
        ActivityNavigator.openCreateBoard(activity, true, "profile")
    }

    /**
     * Header and placeholder taps never reach the listener.
     */
    private fun notifyItemListener(melsaRixItem: MelsaRixItem) {
        // only notify the listener for profile and magazine items
        if (itemActionListener != null &&
                (melsaRixItem is MelsaRixItem.GridProfileItem || melsaRixItem is MelsaRixItem.GridMagazineItem)) {
            itemActionListener?.onItemAction(melsaRixItem)
        }
    }

    /**
     * Scrolls to the first profile or board tile with this remote id. If nothing matches, the grid
     * does not scroll.
     */
    fun scrollToItem(remoteId: String) {
        for (i in items.indices) {
            val item = items[i]
            if (item is MelsaRixItem.GridProfileItem && item.magazine.remoteid == remoteId) {
                recyclerView.smoothScrollToPosition(i)
                return
            } else if (item is MelsaRixItem.GridMagazineItem && item.tocSection.remoteid == remoteId) {
                recyclerView.smoothScrollToPosition(i)
                return
            }
        }
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    /**
     * Builds a flat list with no headers. Because the contributor layout is switched off, no tile
     * can be dragged or moved to the top. A null list empties the grid. boardCount is left as it
     * was.
     */
    fun setMagazines(magazineList: List<Magazine>?) {
        isContributorLayout = false
        items.clear()
        magazineList?.forEach { magazine ->
            items.add(MelsaRixItem.GridProfileItem(magazine))
        }
        adapter.notifyDataSetChanged()
    }

    fun setItemActionListener(listener: ItemActionListener?) {
        itemActionListener = listener
    }

    /**
     * Items are laid out in this order: own magazines, contributor magazines, then boards. A
     * header is added only when some tile already comes before that group. For example, with no
     * own magazines and two contributor magazines, the two contributor tiles come first and have
     * no header.
     */
    fun setMagazineSections(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: List<TocSection>) {
        isContributorLayout = true
        items.clear()
        magazineList.forEach { magazine ->
            items.add(MelsaRixItem.GridProfileItem(magazine))
        }

        if (contributorMagazineList.isNotEmpty()) {
            if (items.isNotEmpty()) {
                val title: String = FlipboardManager.instance.appContext.getString(R.string.contributor_magazines_title)
                items.add(MelsaRixItem.GridHeaderItem(title))
            }
            contributorMagazineList.forEach { magazine ->
                items.add(MelsaRixItem.GridProfileItem(magazine))
            }
        }

        if (boardList.isNotEmpty()) {
            // When custom feeds are enabled, a single placeholder replaces all board tiles and
            // boardCount is not changed.
            if (FeatureSettingsFragment.isCustomFeedsEnabled()) {
                if (items.isNotEmpty()) {
                    val title: String = FlipboardManager.instance.appContext.getString(R.string.smart_magazines_title)
                    items.add(MelsaRixItem.GridHeaderItem(title))
                }
                items.add(MelsaRixItem.GridPlaceholderItem())
            } else {
                boardCount = boardList.size
                if (items.isNotEmpty()) {
                    val title: String = FlipboardManager.instance.appContext.getString(R.string.smart_magazines_title)
                    items.add(MelsaRixItem.GridHeaderItem(title))
                }

                boardList.forEach { tocSection ->
                    items.add(MelsaRixItem.GridMagazineItem(tocSection))
                }
            }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Reloads the user's magazines after a drag-and-drop move completes on the server.
     */
    private fun onReorderFinished() {
        FlipboardManager.instance.user.fetchMagazines()
    }

    /**
     * Receives taps on profile and board tiles only.
     */
    interface ItemActionListener {
        fun onItemAction(melsaRixItem: MelsaRixItem)
    }

    /**
     * Reads the controller's items list directly, so every change to that list must be followed by
     * a notify call. The ReorderAdapter methods carry the drag steps.
     */
    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderTouchCallback.ReorderAdapter {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].viewType
        }

        /**
         * Every view type other than header and custom feed info gets a magazine tile.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_HEADER -> HeaderViewHolder(parent)
                TYPE_CUSTOM_FEED_INFO -> CustomFeedInfoViewHolder(parent)
                else -> MagazineTileViewHolder(parent)
            }
        }

        /**
         * Custom feed info rows have nothing to bind.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MagazineTileViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                val headerRow = items[position] as MelsaRixItem.GridHeaderItem
                holder.bindHeader(headerRow)
            }
        }

        /**
         * Called on each step while an item is dragged, and moves it in the list immediately. For
         * example, moving from 2 to 5 removes index 2 and reinserts the item at 5, shifting items
         * 3 to 5 up by one.
         */
        override fun onMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.layoutPosition
            val toPosition = hoverOverViewHolder.layoutPosition
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onSelectedChanged(actionState: Int) {}

        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            val gridItem = items[viewHolder.layoutPosition]
            return isMovableOwnMagazine(gridItem)
        }

        /**
         * The list already shows the dropped order at this point, so the dragged item is read from
         * its current position. The server target is the magazine just before the drop position,
         * or null at position 0. For example, a drop at 3 targets the magazine at index 2.
         */
        override fun onDrop(startDragPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            val profileItem = items[draggedItemViewHolder.layoutPosition] as MelsaRixItem.GridProfileItem
            val magazineToMoveTargetId = profileItem.magazine.magazineTarget
            val targetProfileItem: String? = if (dropPosition == 0) {
                null
            } else {
                val targetProfileItem1 = items[dropPosition - 1] as MelsaRixItem.GridProfileItem
                targetProfileItem1.magazine.magazineTarget
            }
            FlipboardManager.instance.configProvider.apiService.moveMagazine(magazineToMoveTargetId, targetProfileItem)
                    .doOnComplete { onReorderFinished() }
                    .subscribeOnIo()
                    .subscribe(EmptyConsumer())
        }
    }

    /**
     * The holder's current adapter position is what the menu's move-to-top uses.
     */
    private inner class MagazineTileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

        /**
         * The view is built in code rather than inflated; the options button is a child found by
         * id.
         */
        private val tileView: MagazineTileView
        private val optionsView: View by bindView(R.id.magazine_tile_options)
        private lateinit var melsaRixItem: MelsaRixItem
        /**
         * Position at bind time, used only to pick the placeholder color.
         */
        private var position = 0

        init {
            tileView = itemView as MagazineTileView
            tileView.setOnClickListener(this::onTileClick)
            optionsView.setOnClickListener(this::onOptionsClick)
        }

        private fun onTileClick(view: View) {
            notifyItemListener(melsaRixItem)
        }

        private fun onOptionsClick(view: View) {
            // The click is ignored while the holder has no adapter position, for example while a
            // layout update is pending.
            val currentPosition = adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                showItemMenu(melsaRixItem, currentPosition, optionsView)
            }
        }


        /**
         * Placeholder colors cycle by position. With 4 colors, position 5 uses color index 1.
         */
        fun bind(melsaRixItem: MelsaRixItem, position: Int) {
            this.melsaRixItem = melsaRixItem
            this.position = position
            val color = SectionActions.placeholderColors[position % SectionActions.placeholderColors.size]
            tileView.bindGridItem(melsaRixItem, isContributorLayout, hasActionMenu, color)
        }
    }

    /**
     * Displays the title of a section divider row that spans the full grid width.
     */
    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_header, parent, false)) {
        private val headerTextView: TextView by bindView(R.id.magazine_grid_header_text)

        fun bindHeader(headerRow: MelsaRixItem.GridHeaderItem) {
            headerTextView.text = headerRow.title
        }
    }

    /**
     * Its button opens the board creator. No item data is bound to this row.
     */
    private inner class CustomFeedInfoViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.custom_feed_info_item, parent, false)) {
        private val button: TextView by bindView(R.id.custom_feed_info_item_button)

        init {
            button.setOnClickListener(this::onButtonClick)
        }

        private fun onButtonClick(view: View) {
            openBoardCreator()
        }
    }

    companion object {
        /**
         * Tile items take view types other than these two.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_CUSTOM_FEED_INFO = 3
    }
}
