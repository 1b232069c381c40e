package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.prefs.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.model.Brick
import flipboard.model.CarouselCard
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.DualBrick
import flipboard.model.TripleBrick
import flipboard.util.ImageLoader

/**
 * The rows of one explore page: headers, the spotlight carousel, rows of one to three brick tiles
 * and plain section rows. A tap opens the section, with [groupId] as where it was opened from.
 * With [showSectionImages] the plain rows show the section's image.
 */
class ExploreItemAdapter(
    private val activity: FlipboardActivity,
    private val items: List<ContentDrawerListItem>,
    private val groupId: String,
    private val showSectionImages: Boolean,
) : BaseAdapter() {

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getViewTypeCount() = 4

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            item is CarouselCard -> TYPE_CAROUSEL
            item is ConfigSection && item.brick != null -> TYPE_BRICKS
            item.itemType == ContentDrawerListItem.TYPE_HEADER -> TYPE_HEADER
            else -> TYPE_SECTION
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        val inflater = LayoutInflater.from(activity)
        return when (getItemViewType(position)) {
            TYPE_CAROUSEL -> {
                // A new pager each time: its adapter holds the carousel's own sections.
                ViewPager(activity).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.width / 2)
                    adapter = BrickPagerAdapter(activity, (item as CarouselCard).sections.orEmpty())
                }
            }
            TYPE_BRICKS -> {
                val row = convertView as? LinearLayout ?: LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                row.removeAllViews()
                val section = item as ConfigSection
                val bricks: List<Pair<Brick?, ConfigSection?>> = when (val brick = section.brick) {
                    is DualBrick -> listOf(brick.brick to section, brick.childBrick to brick.childBrick?.section)
                    is TripleBrick -> listOf(brick.brick to section, brick.secondColumn to brick.secondColumn?.section, brick.thirdColumn to brick.thirdColumn?.section)
                    else -> listOf(brick to section)
                }
                val cellHeight = parent.width / bricks.size.coerceAtLeast(2)
                bricks.forEach { (brick, brickSection) ->
                    val cell = inflater.inflate(R.layout.content_drawer_brick_item, row, false)
                    cell.layoutParams = LinearLayout.LayoutParams(0, cellHeight, 1f)
                    if (brick != null && brickSection != null) {
                        bindBrick(cell, brick, brickSection)
                    } else {
                        cell.visibility = View.INVISIBLE
                    }
                    row.addView(cell)
                }
                row
            }
            TYPE_HEADER -> {
                val view = convertView ?: inflater.inflate(R.layout.content_drawer_row_header, parent, false)
                ViewUtils.setTextOrHide(view.findViewById<TextView>(R.id.title), item.title)
                view
            }
            else -> {
                val view = convertView ?: inflater.inflate(R.layout.list_item, parent, false)
                view.findViewById<TextView>(R.id.list_item_title).text = item.title
                ViewUtils.setTextOrHide(view.findViewById<TextView>(R.id.list_item_description), item.description)
                view.findViewById<View>(R.id.list_item_icon_badge).visibility = View.GONE
                view.findViewById<View>(R.id.list_item_action).visibility = View.GONE
                val iconView = view.findViewById<ImageView>(R.id.list_item_icon)
                val imageUrl = (item as? ContentDrawerListItemSection)?.imageURL
                if (showSectionImages && imageUrl != null) {
                    iconView.visibility = View.VISIBLE
                    ImageLoader.create(activity).load(imageUrl).into(iconView)
                } else {
                    iconView.visibility = View.GONE
                }
                view.setOnClickListener {
                    (item as? ContentDrawerListItemSection)?.let { open(it) }
                }
                view
            }
        }
    }

    private fun bindBrick(cell: View, brick: Brick, section: ConfigSection) {
        cell.findViewById<TextView>(R.id.brickAuthor).text = if (brick.showAuthor) section.subhead else null
        cell.findViewById<TextView>(R.id.brickTitle).text = if (brick.showTitle) section.title else null
        // The gradient is there only to keep the texts readable.
        cell.findViewById<View>(R.id.brick_gradient).visibility = if (brick.showAuthor || brick.showTitle) View.VISIBLE else View.GONE
        cell.findViewById<View>(R.id.brickVideoIcon).visibility = if (section.videoIcon) View.VISIBLE else View.GONE
        val image = cell.findViewById<FLMediaView>(R.id.brickImage)
        ImageLoader.create(activity).load(brick.imageURL).fit().placeholder(R.drawable.light_gray_box).into(image)
        cell.setOnClickListener { open(section) }
    }

    private fun open(section: ContentDrawerListItemSection) {
        SectionLauncher.fromDrawerItem(section).startFromItem(activity, groupId, null, null)
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_CAROUSEL = 1
        const val TYPE_BRICKS = 2
        const val TYPE_SECTION = 3
    }
}
