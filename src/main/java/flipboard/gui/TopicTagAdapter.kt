/*
 * Binds topics to selectable tag views and keeps the chosen topics in a set that is separate from
 * the list data. Tapping a tag, or the first bind of position 0 after setSelectFirstItem(true),
 * goes through toggleTopic, which adds or removes the topic, updates the view's selected state and
 * reports the whole set to the listener. The max-selection, limit-callback and first-item settings
 * are read at bind or click time, so they should be set before items are bound.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.core.R
import flipboard.model.TopicInfo

class TopicTagAdapter(private val selectionListener: SelectionListener?) : ListAdapter<TopicInfo, TopicTagViewHolder>(TopicDiffCallback()) {
    private val selectedTopics = mutableSetOf<TopicInfo>()
    private var maxSelection: Int? = null
    private var onLimitReached: ((String) -> Unit)? = null
    private var selectFirstItem: Boolean = false
    private var didSelectFirst = false

    interface SelectionListener {
        fun onSelectionChanged(selection: Set<TopicInfo>)
    }

    fun getSelectedTopics(): Set<TopicInfo> {
        return selectedTopics
    }

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val topicInfo = getItem(position)
        holder.topicTagView.setTopicText(topicInfo.title)
        holder.topicTagView.isSelected = selectedTopics.contains(topicInfo)
        holder.topicTagView.setOnClickListener { toggleTopic(holder, topicInfo) }

        if (selectFirstItem && !didSelectFirst && position == 0) {
            didSelectFirst = true
            toggleTopic(holder, topicInfo)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val topicTagView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.simple_topic_tag_view, parent, false) as TopicTagView
        return TopicTagViewHolder(topicTagView)
    }

    fun setMaxSelection(maxSelection: Int?) {
        this.maxSelection = maxSelection
    }

    fun setOnLimitReached(onLimitReached: ((String) -> Unit)?) {
        this.onLimitReached = onLimitReached
    }

    fun setSelectFirstItem(selectFirstItem: Boolean) {
        this.selectFirstItem = selectFirstItem
    }

    private fun toggleTopic(holder: TopicTagViewHolder, topicInfo: TopicInfo) {
        val newSelectionSize = selectedTopics.size + 1

        when {
            // Example: with maxSelection 3 and three topics chosen, tapping an unselected tag
            // gives newSelectionSize 4 > 3, so nothing changes and onLimitReached gets the title
            // of the earliest-added topic, because the set keeps insertion order; the listener is
            // still notified.
            maxSelection != null && !holder.topicTagView.isSelected && newSelectionSize > maxSelection!! -> {
                onLimitReached?.let {
                    val replaced = selectedTopics.first().title.orEmpty()
                    it(replaced)
                }
            }
            selectedTopics.contains(topicInfo) -> {
                selectedTopics.remove(topicInfo)
                holder.topicTagView.isSelected = false
            }
            else -> {
                selectedTopics.add(topicInfo)
                holder.topicTagView.isSelected = true
            }
        }

        selectionListener?.onSelectionChanged(selectedTopics)
    }

}
