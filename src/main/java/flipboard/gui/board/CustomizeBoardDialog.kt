package flipboard.gui.board

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.reporting.FavoritesReorderItemView
import flipboard.activities.FlipboardActivity
import flipboard.gui.SwipeDismissBottomSheet
import flipboard.io.FlipboardIo
import flipboard.io.HomeSections
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import observers.EmptyConsumer
import text.dpToPx

/**
 * The "edit home" sheet: the sections on home, each of which can be dragged to a new place,
 * removed from home, or (for a board) personalized. A new order is saved when the sheet closes.
 */
class CustomizeBoardDialog(
    private val activity: FlipboardActivity,
    private val navMethod: UsageEvent.MethodEventData,
) {
    private val sections: MutableList<Section> = FlipboardIo.homeSections.sections().toMutableList()
    private var orderChanged = false

    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            sections.add(to, sections.removeAt(from))
            recyclerView.adapter?.notifyItemMoved(from, to)
            orderChanged = true
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        // Rows move only by their handle.
        override fun isLongPressDragEnabled(): Boolean = false
    })

    fun show() {
        val recyclerView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = FavoritesAdapter()
        }
        touchHelper.attachToRecyclerView(recyclerView)
        val sheet = SwipeDismissBottomSheet(activity)
        sheet.setContentView(recyclerView)
        sheet.setOnDismissListener {
            if (orderChanged) {
                FlipboardManager.instance.user.updateSectionPositions(sections, true)
            }
        }
        UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .submit()
        sheet.show()
    }

    private inner class FavoriteViewHolder(val row: FavoritesReorderItemView) : RecyclerView.ViewHolder(row)

    private inner class FavoritesAdapter : RecyclerView.Adapter<FavoriteViewHolder>() {
        override fun getItemCount(): Int = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
            val row = FavoritesReorderItemView(parent.context)
            // The row sets no height of its own: it is as high as its 48dp image with its 8dp margins.
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.context.dpToPx(64f))
            return FavoriteViewHolder(row)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
            val section = sections[position]
            val row = holder.row
            row.titleTextView.text = section.title
            ImageLoader.create(activity).image(section.image).into(row.itemImageView)
            // Only a board with subsections can be personalized.
            val canPersonalize = !section.subsections.isNullOrEmpty()
            row.personalizeButton.visibility = if (canPersonalize) View.VISIBLE else View.GONE
            row.titleIconView.visibility = View.GONE
            row.personalizeButton.setOnClickListener {
                BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.home_carousel, "edit_home")
            }
            row.removeButton.setOnClickListener {
                val index = sections.indexOf(section)
                if (index >= 0) {
                    sections.removeAt(index)
                    notifyItemRemoved(index)
                    HomeSections.removeFromHome(section, "edit_home").subscribe(EmptyConsumer())
                }
            }
            row.reorderHandleView.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder)
                }
                false
            }
        }
    }
}
