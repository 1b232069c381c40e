/*
 * Shows related stories in a RecyclerView, with a header row at adapter position 0 and then one
 * row per story. Adapter positions are one ahead of indexes in the items list, so binding
 * subtracts one and the navigator is given index plus one. Tapping a story opens it within the
 * section when it converts to a valid item, and it logs a tap event with the adapter position.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads2.getFlipboardActivity
import flipboard.core.R
import flipboard.gui.bindHolderView as bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import ads.reporting.UsageEventFactory
import flipboard.gui.section.AttributionTextFormatter.getAttributionText

class SimilarStoriesAdapter(private val context: Context, private val section: Section, private val items: List<FeedItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private fun onStoryClicked(story: FeedItem, holder: RecyclerView.ViewHolder, adapter: SimilarStoriesAdapter, position: Int, flipboardPosition: Int, view: View) {
            val valid = story.toValidItem()
            valid?.let {
                val storyHolder = holder as StoryViewHolder
                val flipboardActivity = storyHolder.similarStoryView.getFlipboardActivity()
                // position is the items index, so position + 1 gives the adapter position back.
                // For example, the first story, index 0, is sent as 1.
                SectionItemNavigator.openItem(valid, adapter.section, position + 1, flipboardActivity, false, storyHolder.similarStoryView, "story_roundup")
            }
            // The tap is tracked even when the story fails to convert and nothing opens.
            UsageEventFactory.trackItemTap(adapter.section, story, flipboardPosition)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoryViewHolder) {
            // Position 0 is the header, so adapter position 3 reads items[2].
            val index = position - 1
            val story = items[index]
            holder.storyTitle.text = story.strippedTitle
            // Author titles that point at the image CDN are replaced by the attribution text
            holder.storyPublisher.text = (story.authorSectionLink?.title?.takeIf { !it.contains("cdn.newsreader.example") } ?: getAttributionText(story))
            // The listener captures both the items index and the adapter position, for the
            // navigator and for the tap event.
            holder.similarStoryView.setOnClickListener { onStoryClicked(story, holder, this, index, position, it) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            HeaderViewHolder(parent)
        } else {
            StoryViewHolder(parent)
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still shows the header.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // View type 0 builds HeaderViewHolder in onCreateViewHolder. Every other position uses
        // StoryViewHolder.
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    internal class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story, parent, false)) {
        val storyTitle: TextView by bindView(R.id.similar_story_title)
        val storyPublisher: TextView by bindView(R.id.similar_story_publisher)
        val similarStoryView: View by bindView(R.id.similar_story_view)
    }

    internal class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story_header, parent, false))
}
