/*
 * Shows a mixed list of search results in a RecyclerView. Each row's holder is picked from the
 * item's type value and bound from the matching item class. The list lives in the single items
 * field: setItems replaces it, while withSpacerItems, insertMoreItems and appendItems rebuild it,
 * send targeted change notifications and return the new list. Holders keep the item and position
 * from their last bind, and their click listeners, set once at creation, pass these to the
 * constructor's callbacks. A story row bound at the final index posts a request for the next page,
 * so binding drives paging.
 */
package flipboard.gui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.GalleryItem
import app.prefs.ViewUtils
import ads2.FediverseServices
import ads2.getFlipboardActivity
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.SectionItemNavigator
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.util.Locale
import text.ColorUtils2
import text.StringFormatter
import time.AvatarUrlBuilder
import flipboard.gui.search.HeaderItem as HeaderResultItem
import flipboard.gui.search.MoreResultsItem as MoreResultItem
import flipboard.gui.search.CategoryItem as MoreNavigateResultItem
import flipboard.gui.search.FlipboardResultItem as TopicTagResultItem
import flipboard.gui.search.SectionPostItem as StoryResultItem
import flipboard.gui.search.UserResultItem as GeneralResultItem

/**
 * Adapter for search results list.
 *
 * - Manages which search result items and section headers are displayed.
 * - Delegates user interactions with search results to the provided callbacks.
 */
class SearchResultsAdapter(
    private val seeMoreSearchListener: (String, String, Int) -> Unit,
    private val seeMoreNavigateListener: (String) -> Unit,
    private val seeMoreSocialListener: (String, Int) -> Unit,
    private val onItemClickedListener: (Int, SearchResultItem) -> Unit,
    private val onSocialMoreItemClickedListener: (String) -> Unit,
    private val reachEndOfListListener: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Never changed in place; every update assigns a new list and then notifies, so getItemCount
     * and getItemViewType read the list RecyclerView was last told about.
     */
    private var items: List<SearchListItem> = listOf()
    /**
     * Maps the value from getItemViewType to a holder. Any value not listed, such as 2 or 7, gets
     * GeneralResultViewHolder, and onBindViewHolder will then cast that row's item to
     * GeneralResultItem.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> MagazineViewHolder(parent)
            0 -> TopicTagViewHolder(parent)
            5 -> HeaderViewHolder(parent)
            3 -> MoreResultViewHolder(parent)
            4 -> MoreNavigateViewHolder(parent)
            6 -> NoResultsViewHolder(parent)
            9 -> StoryViewHolder(parent)
            8 -> LoadingViewHolder(parent)
            10 -> FetchingViewHolder(parent)
            else -> GeneralResultViewHolder(parent)
        }
    }

    /**
     * Dispatches on the holder class and casts the item to the class that holder expects. The cast
     * holds only while each item's type matches its class under the mapping in onCreateViewHolder;
     * otherwise a ClassCastException is thrown. NoResults, Loading and Fetching holders match no
     * branch because their layouts are static.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: SearchListItem = items[position]
        if (holder is HeaderViewHolder) {
            holder.bind(item as HeaderResultItem)
        } else if (holder is MoreResultViewHolder) {
            holder.bind(item as MoreResultItem, position)
        } else if (holder is MoreNavigateViewHolder) {
            holder.bind(item as MoreNavigateResultItem)
        } else if (holder is TopicTagViewHolder) {
            holder.bind(item as TopicTagResultItem, position)
        } else if (holder is MagazineViewHolder) {
            holder.bind(item as MagazineResultItem, position)
        } else if (holder is StoryViewHolder) {
            holder.bind(item as StoryResultItem, position)
        } else if (holder is GeneralResultViewHolder) {
            holder.bind(item as GeneralResultItem, position)
        }
    }

    /**
     * Sets the items to be displayed.
     */
    fun setItems(resultItems: List<SearchListItem>) {
        // No diff is computed, so every visible row is rebound without item animations.
        items = resultItems
        notifyDataSetChanged()
    }

    /**
     * Appends [spacerItems] after the current items and returns the new list.
     */
    fun withSpacerItems(spacerItems: List<SearchListItem>): List<SearchListItem> {
        // The start index is taken before concatenation. With 5 items and 2 spacers, rows 5 and 6
        // are reported as inserted.
        val start = items.size
        items = items + spacerItems
        notifyItemRangeInserted(start, spacerItems.size)
        return items
    }

    /**
     * Replaces the single row at position, the "more" row, with moreItems and returns the new
     * list. Position must be a valid index in the current list.
     */
    fun insertMoreItems(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        val newItems = mutableListOf<SearchListItem>()
        newItems.addAll(items.take(position)) // add everything up to the current position
        newItems.addAll(moreItems) // add loaded items at current position
        // itemCount still reads the old list here, because items is not reassigned until below.
        // Example: 10 items, position 3 gives takeLast(10 - 4) = 6, keeping old indices 4 to 9 and
        // dropping index 3. With 2 moreItems the result has 3 + 2 + 6 = 11 rows.
        newItems.addAll(items.takeLast(itemCount - (position + 1))) // add everything below the current position
        items = newItems
        // Removal is reported before insertion at the same index, mirroring the list built above:
        // one row dropped, then moreItems starting at position.
        notifyItemRemoved(position) // remove "more" item
        notifyItemRangeInserted(position, moreItems.size)
        return this.items
    }

    private inner class TopicTagViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_topic_item, parent, false)) {
        private val tagView: TopicTagView = itemView.findViewById(R.id.search_result_topic_tag)
        /**
         * Item and position are stored so the click listener, attached once in init, reports the
         * data from the most recent bind.
         */
        private var item: SearchResultItem? = null
        private var position = 0
        fun bind(topicTagItem: TopicTagResultItem, position: Int) {
            item = topicTagItem.searchResultItem
            this.position = position
            tagView.setTopicText(topicTagItem.searchResultItem.title)
        }

        init {
            // The null check skips clicks that arrive before the first bind.
            itemView.setOnClickListener {
                item?.let { item ->
                    onItemClickedListener.invoke(position, item)
                }
            }
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_magazine_item, parent, false)) {
        private val imageView: FLMediaView = itemView.findViewById(R.id.search_result_magazine_image_view)
        private val titleText: TextView = itemView.findViewById(R.id.search_result_magazine_title_text)
        private val authorText: TextView = itemView.findViewById(R.id.search_result_magazine_author_text)
        private val metricsText: TextView = itemView.findViewById(R.id.search_result_magazine_metrics_text)
        /**
         * Same pattern as the topic holder: the last bound result and its index are kept for the
         * click listener.
         */
        private var item: SearchResultItem? = null
        private var position = 0
        fun bind(magazineItem: MagazineResultItem, position: Int) {
            item = magazineItem.searchResultItem
            item?.let { item ->
                this.position = position
                ImageLoader.create(itemView.context)
                    .placeholder(R.drawable.light_gray_box)
                    .load(item.imageURL)
                    .into(imageView)
                titleText.text = item.title
                // The byline is formatted only for a non-empty author; a null or empty author
                // passes null to setTextOrGone.
                val authorString = item.magazineAuthor
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { StringFormatter.format(itemView.context.getString(R.string.toc_magazine_byline), it) }
                ViewUtils.setTextOrGone(authorText, authorString)
                ViewUtils.setTextOrGone(metricsText, item.metricsDisplay)
            }
        }

        init {
            itemView.setOnClickListener {
                item?.let { item ->
                    onItemClickedListener.invoke(position, item)
                }
            }
        }
    }

    private inner class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_story_item, parent, false)) {
        private val imageView: FLMediaView = itemView.findViewById(R.id.search_result_story_image_view)
        private val titleText: TextView = itemView.findViewById(R.id.search_result_story_title_text)
        private val attributionText: TextView = itemView.findViewById(R.id.search_result_story_attribution_text)
        /**
         * Both fields are filled by bind and read by the click listener to open the story.
         */
        private var feedItem: GalleryItem<FeedItem>? = null
        private var section: Section? = null
        fun bind(storyItem: StoryResultItem, position: Int) {
            section = storyItem.section
            val postItem = storyItem.postItem
            titleText.text = postItem?.title
            // The placeholder is set first, so a recycled holder does not keep the previous row's
            // image when the post has no images. Only the first image is loaded.
            imageView.setImageResource(R.drawable.light_gray_box)
            postItem?.images?.firstOrNull()?.let {
                ImageLoader.create(itemView.context)
                    .load(it)
                    .into(imageView)
            }
            feedItem = postItem
            val linkColor = ViewUtils.getAttrColor(itemView.context, R.attr.textTertiary)
            // Attribution is built from the bound section and the post's legacy item; a null post
            // gives a null item here.
            val authorString = AttributionTextFormatter.format(itemView.context, section, feedItem?.legacyItem, linkColor, true, false, false)
            ViewUtils.setTextOrGone(attributionText, authorString)

            // Reaching the last item asks for the next page
            if (position == itemCount - 1) {
                // The callback is posted rather than called directly. It may change the adapter,
                // and RecyclerView rejects adapter notifications made while it is binding or
                // laying out.
                itemView.post { reachEndOfListListener.invoke() }
            }
        }

        init {
            itemView.setOnClickListener {
                // A story bound with a null post or section leaves these null, so clicking that
                // row does nothing.
                if (feedItem == null || section == null) return@setOnClickListener
                SectionItemNavigator.openItem(feedItem!!, section!!, null,
                        itemView.getFlipboardActivity(),
                        false,
                        itemView, "main_search", false, false)
            }
        }
    }

    private inner class GeneralResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_general_item, parent, false)) {
        private val imageView: FLMediaView = itemView.findViewById(R.id.search_result_general_image_view)
        private val avatarBadge: AttributionBadgeView = itemView.findViewById(R.id.search_result_general_avatar_badge)
        private val titleText: UsernameTextView = itemView.findViewById(R.id.search_result_general_title_text)
        private val titleSuffixText: TextView = itemView.findViewById(R.id.search_result_general_title_suffix_text)
        private val subtitleText: TextView = itemView.findViewById(R.id.search_result_general_subtitle_text)
        /**
         * The whole result item is kept, and the click listener reports its searchResultItem with
         * the bound position.
         */
        private var generalItem: GeneralResultItem? = null
        private var position = 0
        fun bind(generalItem: GeneralResultItem, position: Int) {
            this.generalItem = generalItem
            this.position = position
            val searchResultItem = generalItem.searchResultItem
            // Favicons use the small icon size and all other images the standard result size. The
            // params are rewritten on every bind because recycled holders may have been sized for
            // the other case.
            val imageSizeRes = if (searchResultItem.isFavicon) R.dimen.small_icon_size else R.dimen.search_result_item_image_size
            val imageSize = itemView.context.resources.getDimensionPixelSize(imageSizeRes)
            // Modify the layout params to ensure search icons (favicons) don't appear too big
            // for search results.
            val imageLayoutParams = imageView.layoutParams
            imageLayoutParams.width = imageSize
            imageLayoutParams.height = imageSize
            imageView.layoutParams = imageLayoutParams
            // With no image URL, the profile icon is set directly, so a recycled view does not
            // show the previous row's image.
            if (searchResultItem?.imageURL != null) {
                ImageLoader.create(itemView.context)
                    .withDefaults()
                    .placeholder(R.drawable.icon_profile_down)
                    .load(searchResultItem.imageURL)
                    .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.icon_profile_down)
            }
            val fediverseNames = FediverseServices.serviceNames
            // The badge appears only for services listed in FediverseServices.serviceNames. It
            // shows an avatar built from the userid when one exists, otherwise the generic
            // fediverse badge. Visibility is set in both branches because holders are reused
            // across rows.
            if (fediverseNames.contains(searchResultItem?.service)) {
                val avatarUrl = searchResultItem.userid?.let { AvatarUrlBuilder.build(it) }
                if (avatarUrl != null) {
                    avatarBadge.setBadgeUrl(avatarUrl)
                } else {
                    avatarBadge.setAttribution(AttributionBadgeView.BadgeType.SERVICE_FEDIVERSE)
                }
                avatarBadge.setVisibility(View.VISIBLE)
            } else {
                avatarBadge.setVisibility(View.GONE)
            }
            titleText.setText(searchResultItem.title)
            titleText.setVerifiedType(searchResultItem.verifiedType)
            ViewUtils.setTextOrGone(titleSuffixText, searchResultItem.titleSuffix)
            ViewUtils.setTextOrGone(subtitleText, searchResultItem.description)
        }

        init {
            itemView.setOnClickListener {
                generalItem?.let { generalItem ->
                    onItemClickedListener.invoke(position, generalItem.searchResultItem)
                }
            }
        }
    }

    private inner class MoreResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val text: TextView = itemView.findViewById(R.id.search_result_more_item_text)
        /**
         * The bound item and position are kept for the click listener, which chooses a callback by
         * isSocialResult.
         */
        private var moreItem: MoreResultItem? = null
        private var position = 0
        fun bind(moreItem: MoreResultItem, position: Int) {
            this.moreItem = moreItem
            this.position = position
            // Social rows show their title as-is; other rows put the title into the
            // see_all_search_results string.
            val textString: CharSequence = if (moreItem.isSocialResult) {
                moreItem.title
            } else {
                StringFormatter.format(itemView.context.resources.getString(R.string.see_all_search_results),
                        moreItem.title)
            }
            text.text = textString
        }

        init {
            itemView.setOnClickListener {
                moreItem?.let { moreItem ->
                    if (moreItem.isSocialResult) {
                        // A social row always calls seeMoreSocialListener with moreResult and the
                        // bound position. onSocialMoreItemClickedListener runs only when service
                        // is non-null.
                        seeMoreSocialListener.invoke(moreItem.moreResult, position)
                        moreItem.service?.let { service ->
                            onSocialMoreItemClickedListener.invoke(service)
                            return@setOnClickListener
                        }
                    } else {
                        // A non-social row reports its category, moreResult and position. The
                        // returns here only leave the click lambda.
                        seeMoreSearchListener.invoke(moreItem.category, moreItem.moreResult, position)
                        return@setOnClickListener
                    }
                }

            }
        }
    }

    private inner class MoreNavigateViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val text: TextView = itemView.findViewById(R.id.search_result_more_item_text)
        /**
         * No position is kept; navigation needs only the category.
         */
        private var categoryItem: MoreNavigateResultItem? = null
        fun bind(moreItem: MoreNavigateResultItem) {
            categoryItem = moreItem
            // Uses the same layout and "see all" string as the non-social more row, but a click
            // leads to seeMoreNavigateListener.
            val textString: CharSequence = StringFormatter.format(itemView.context.resources.getString(R.string.see_all_search_results),
                    moreItem.title)
            text.text = textString
        }

        init {
            itemView.setOnClickListener {
                categoryItem?.let { categoryItem ->
                    seeMoreNavigateListener(categoryItem.category)
                }
            }
        }
    }

    /**
     * A nested class rather than inner, so it cannot reach the adapter's callbacks; headers take
     * no clicks.
     */
    private class HeaderViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_header_item, parent, false)) {
        private val titleText: TextView = itemView.findViewById(R.id.search_result_header_title)
        private val separator: View = itemView.findViewById(R.id.search_result_header_separator)
        fun bind(headerItem: HeaderResultItem) {
            // Uppercased with the device's default locale, so case rules follow the user's
            // language.
            titleText.text = headerItem.title.uppercase(Locale.getDefault())
            // The separator is set on every bind because recycled header holders may have hidden
            // it earlier.
            separator.visibility = if (headerItem.showSeparator) View.VISIBLE else View.GONE
        }

    }

    /**
     * Static layout with no bind or click handling.
     */
    private class NoResultsViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_no_results_item, parent, false)
    )

    private class LoadingViewHolder constructor(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.search_result_loading_view, parent, false)
        ) {

        /**
         * The spinner is tinted and shown once when the holder is created, since this holder is
         * never bound.
         */
        init {
            val spinner = itemView.findViewById<FLBusyView>(R.id.search_result_loading_spinner)
            spinner.indeterminateDrawable.colorFilter = ColorUtils2.getColorFilter(parent.context, R.color.brand_red)
            spinner.visibility = View.VISIBLE
        }
    }

    /**
     * Static layout, created for type 10 and never bound.
     */
    private class FetchingViewHolder constructor(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.search_result_fetching_item, parent, false)
        )

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The item's own type value picks the holder in onCreateViewHolder, so each item's class
        // must match that mapping.
        return items[position].type
    }

    /**
     * Adds addedItems after the current rows and returns the new list. Example: with 20 rows and
     * 10 added, rows 20 to 29 are reported as inserted. Existing rows are not rebound, so story
     * rows bound earlier keep their end-of-list check from that time.
     */
    fun appendItems(addedItems: List<SearchListItem>) :List<SearchListItem> {
        val indexStart = itemCount
        val allItems = mutableListOf<SearchListItem>()
        allItems.addAll(items)
        allItems.addAll(addedItems)
        items = allItems
        notifyItemRangeInserted(indexStart, addedItems.size)
        return items
    }
}
