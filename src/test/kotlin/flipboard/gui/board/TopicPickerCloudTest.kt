package flipboard.gui.board

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.views

/** B.md B21: the topic cloud lays the picker's topics out in rows of chips; a tap selects one and tells the listener; before configure a tap does nothing. */
@RunWith(RobolectricTestRunner::class)
class TopicPickerCloudTest {
    @Test
    fun tapSelectsTopicOnceConfigured() {
        val topics = FlipboardManager.instance.configProvider.apiService.recommendedBoards.blockingFirst().editorialResults
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val cloud = TopicPickerCloud(activity, null)
        activity.setContentView(cloud)
        val calls = mutableListOf<Triple<Map<String, TopicInfo>, TopicInfo, Boolean>>()
        cloud.onSelectedTopicsChangedListener = TopicPickerCloud.OnSelectedTopicsChangedListener { map, topic, checked -> calls += Triple(map, topic, checked) }
        assertNull(cloud.setTopics(topics, emptyList()))
        cloud.performClick()

        cloud.configure(1000, 1000, R.layout.board_related_topic_row, R.layout.simple_topic_tag_view, null, null, false)
        cloud.setTopics(topics, emptyList())
        cloud.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        cloud.layout(0, 0, 1080, 1920)
        val shown = views(cloud).filterIsInstance<TopicTagView>().filter { it.visibility == View.VISIBLE }
        assertEquals(topics.map { it.title }, shown.map { it.text.toString() })
        assertEquals(topics.map { it.remoteid }.toSet(), cloud.shownTopicsSet)
        assertTrue(calls.isEmpty())

        shown[1].performClick()
        val (map, topic, checked) = calls.single()
        assertEquals(topics[1].remoteid, topic.remoteid)
        assertTrue(checked && shown[1].isSelected)
        assertEquals(setOf(topic.remoteid), map.keys)
    }
}
