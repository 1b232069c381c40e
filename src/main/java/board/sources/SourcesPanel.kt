/*
 * Builds a panel that lists the user's sections, leaving out subscribed sections and any that
 * shouldHide rejects, as SourceItem rows in a RecyclerView. The adapter and view holders read the
 * panel's sources list directly, so every replacement of that list must be followed by a notify
 * call. Tapping a row flips that item's selected flag, and sourcesUpdated then receives every
 * selected item. addSections puts a section at the front, already selected, and reports the same
 * way. Clicking the search field passes the panel itself to showSearch.
 */
package board.sources

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.model.Image
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SourcesPanel(
  context: Context,
  val sourcesUpdated: (List<SourceItem>) -> Unit,
  private val shouldHide: (Section) -> Boolean = { false },
  private val showSearch: (SourcesPanel) -> Unit,
) {
  val view: View = View.inflate(context, R.layout.bag_board_sources, null)

  private val adapter: SourceAdapter
  // For the image, the ?.let binds only to the last operand, so only the attribution value is
  // wrapped in a new Image. rounded is the inverse of isAuthorDisplayEnabled.
  private var sources: List<SourceItem> = FlipboardManager.instance.user.sections.filterNot { it.isSubscribed || shouldHide(it) }.map {
    val title = it.title ?: "Unknown"
    val image = it.getSectionImage()?.availableImage ?: it.getImage() ?: it.getAttributionImage()
      ?.let { url -> Image(null, url) }

    SourceItem(it.remoteId, title, it.description, image, !it.isAuthorDisplayEnabled)
  }

  init {
    adapter = SourceAdapter(context)
    val recyclerView = view.findViewById<RecyclerView>(R.id.bag_board_sources_recyclerview)
    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(context)

    val searchField = view.findViewById<View>(R.id.bag_board_search_field)
    searchField.setOnClickListener {
      showSearch(this)
    }
  }

  fun addSections(section: Section) {
    // The new item goes in front (position 0) already selected. Existing items, including one with
    // the same remoteId, stay as they are.
    sources = listOf(section).map {
      val title = it.title ?: "Unknown"
      val image = it.getSectionImage()?.availableImage ?: it.getImage() ?: it.getAttributionImage()
        ?.let { url -> Image(null, url) }

      SourceItem(it.remoteId, title, it.description, image, !it.isAuthorDisplayEnabled, true)
    } + sources
    // The whole list reference was replaced, so a full refresh is used rather than an insert
    // notification.
    adapter.notifyDataSetChanged()
    sourcesUpdated(sources.filter { it.selected })
  }

  inner class SourceAdapter constructor(private val context: Context) : RecyclerView.Adapter<SourceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SourceViewHolder(context, parent)

    override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
      holder.bind(sources[position])
    }

    override fun getItemCount() = sources.size
  }

  inner class SourceViewHolder constructor(
    context: Context,
    parent: ViewGroup
  ) : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.bag_board_source, parent, false)) {

    val imageView: FLMediaView by bindView(R.id.bag_board_source_image)
    val titleView: FLTextView by bindView(R.id.bag_board_source_title)
    private val subtitleView: FLTextView by bindView(R.id.bag_board_source_subtitle)
    private val checkMarkView: View by bindView(R.id.bag_board_source_check)
    private var source: SourceItem? = null

    /**
     * With no image on the item, the config's default magazine URL is loaded with a gray
     * placeholder. Rounded items get noBorder.
     */
    fun bind(source: SourceItem?) {
      this.source = source
      // A null source only clears the holder's reference, so views keep whatever they showed
      // before.
      if (source == null) return
      val context = itemView.context
      val loader = ImageLoader.create(context).image(source.image)
      (if (source.image != null) loader.image(source.image) else loader
        .url(ConfigLoader.getConfig().getDefaultMagazineImageURLString())
        .placeholderRes(R.color.gray40))
        .apply { if (source.rounded) noBorder() }
        .into(imageView)
      titleView.text = source.title
      ViewUtils.setTextOrHide(subtitleView, source.subtitle)
      checkMarkView.visibility = if (source.selected) View.VISIBLE else View.INVISIBLE
    }

    /**
     * This mutates the shared SourceItem so the state survives rebinding. It updates the check
     * mark in place instead of notifying the adapter, then reports the full selected list.
     */
    private fun onRowClicked(view: View) {
      val source = source ?: return
      source.selected = !source.selected
      checkMarkView.visibility = if (source.selected) View.VISIBLE else View.INVISIBLE
      sourcesUpdated(sources.filter { it.selected })
    }

    init {
      itemView.setOnClickListener(::onRowClicked)
    }
  }
}
