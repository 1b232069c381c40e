/*
 * Holds one TopicTagView, which is also the row's root item view.
 */
package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

class TopicTagViewHolder(val topicTagView: TopicTagView) : RecyclerView.ViewHolder(topicTagView)
