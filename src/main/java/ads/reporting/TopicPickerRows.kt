package ads.reporting

import android.content.Context
import android.view.View
import flipboard.gui.MarginAwareViewGroup
import flipboard.model.TopicInfo

/**
 * Manages rows of the Topic Picker.
 */
class TopicPickerRows (context: Context, private val maxTopicsPerRow: Int) {

    /**
     * Helper class that represents the data used in the Topic Picker list.
     */
    sealed class TopicListItem (val type: Int) {

        companion object {
            const val VIEWTYPE_TOPIC_ROW = 0
            const val VIEWTYPE_LOADING = 1
        }

        class TopicRow (maxTopicsPerRow: Int): TopicListItem(VIEWTYPE_TOPIC_ROW) {

            /**
             * Logical stores for which topics should be put in the row, based on
             * the device width and what topics are available.
             */
            internal val topics = ArrayList<TopicInfo>(maxTopicsPerRow)

            /**
             * Used by TopicPickerRows. This stores the total width used up by the
             * topics as we compute what should be put into the row.
             */
            internal var usedWidth = 0
        }

        class LoadingItem: TopicListItem(VIEWTYPE_LOADING)
    }

    /**
     * A view that is used to house topics in a row.
     */
    private val rowContainer = TopicRowView(context, maxTopicsPerRow)

    /**
     * A topic tag view that is used to more easily compute what topics should fit
     * on a row.
     */
    private val topicTagView = rowContainer.topicTagViews[0]

    /**
     * A single loading item, returned as the displayed rows while loading.
     */
    private val loadingRows = listOf(TopicListItem.LoadingItem())

    /**
     * The actual rows that will contain the topics.
     */
    private val rows = mutableListOf<TopicListItem>()

    enum class ContentState {
        /**
         * Shows the topic rows.
         */
        TOPICS_LIST,

        /**
         * When the topic picker shows "isLoading".
         */
        LOADING,

        /**
         * Shows nothing.
         */
        HIDE_ALL
    }

    var state : ContentState = ContentState.TOPICS_LIST

    /**
     * Creates a row of topics based on the width of the views that are put into
     * rowContainer. That value comes from the total width available for topic tag
     * views, which is based on the width of the device.
     */
    private fun buildRow(remainingTopics: MutableList<TopicInfo>): TopicListItem.TopicRow {

        // Every call consumes at least one topic: the first one either fits (usedWidth starts at
        // 0) or is oversized and dropped. This is what lets addTopics terminate.
        val row = TopicListItem.TopicRow(maxTopicsPerRow)
        val processedTopics = mutableListOf<TopicInfo>()

        // Example with 300 px available: widths 120, 150 and 100 give a row of the first two (270
        // px). The third would reach 370, so it waits for the next row.
        for (topic in remainingTopics) {

            // If we're done, we're done.
            if (row.topics.size >= maxTopicsPerRow) {
                break
            }

            // Set the text of the topic tag view and extract its theoretical width.
                topicTagView.setTopicText(topic.title)
                // UNSPECIFIED lets the tag report its natural width, unconstrained by any parent.
                val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                topicTagView.measure(widthMeasureSpec, heightMeasureSpec)
                // The width includes margins, so it matches what each tag takes in a TopicRowView.
                val tagViewWidth = MarginAwareViewGroup.LayoutHelper.getMarginWidth(topicTagView)

                // If the topic's width is larger than the container, remove it and move on.
                if (tagViewWidth > rowContainer.totalAvailableWidthForTopicTagViews) {
                    // A topic wider than a whole row could never be placed. It is consumed here so
                    // it is never shown, rather than blocking every later row.
                    processedTopics.add(topic)
                    continue
                }

                // If, including padding, we've already passed the threshold, we're done.
                val possibleWidth = row.usedWidth + tagViewWidth
                if (possibleWidth > rowContainer.totalAvailableWidthForTopicTagViews) {
                    // Topics after the one that doesn't fit stay in order for the next row. The
                    // row is never back-filled with a later, narrower topic.
                    break
                }

                // This will fit just fine. Add it to the row.
                processedTopics.add(topic)
                row.topics.add(topic)
                row.usedWidth = possibleWidth
        }

        // Remove all the processed topics. Anything that can't fit will not be shown in this row.
        remainingTopics.removeAll(processedTopics)

        // removeAll drops every element equal to a processed topic, so a duplicate later in the
        // list is dropped too.
        return row
    }

    /**
     * Rows are kept while loading or hidden, so switching back to TOPICS_LIST shows them again.
     */
    fun getDisplayedRows(): List<TopicListItem>  = when (state) {
        ContentState.HIDE_ALL -> emptyList()
        ContentState.LOADING -> loadingRows
        else -> rows
    }

    fun addTopics(topics: List<TopicInfo>) {

        // The caller's list is copied, and the copy is consumed row by row.
        val remaining = topics.toMutableList()
        while (remaining.isNotEmpty()) {
            val row = buildRow(remaining)
            // Rows are only appended. A second call starts new rows and never tops up the last
            // existing one.
            if (row.topics.isNotEmpty()) rows.add(row)
        }
    }
}
