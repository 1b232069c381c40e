package ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Opens items, pages and videos in the item screen ([DetailActivity]): builds its intent with the
 * item, the section it is read in and where the user came from.
 */
object ArticleOpener {

    private const val REQUEST_FULLSCREEN_VIDEO = 20035

    /**
     * Opens [item] (or, without one, the page at [url]) read in the section [sectionId];
     * [moreItemsSectionId] is the section of more items like it, when there is one.
     */
    @JvmStatic
    @JvmOverloads
    fun open(
        context: Context,
        sectionId: String?,
        moreItemsSectionId: String?,
        item: FeedItem?,
        url: String? = null,
        navFrom: String,
        openInDefaultReader: Boolean,
        allowAutoPlay: Boolean,
        navMethod: String?,
    ) {
        val intent = Intent(context, DetailActivity::class.java)
            .putExtra("extra_section_id", sectionId)
            .putExtra("detail_open_url", url ?: item?.sourceURL)
            .putExtra("flipboard_nav_from", navFrom)
        item?.let { intent.putExtra("extra_current_item", it.id) }
        start(context, intent)
    }

    /** The intent that shows the item [itemId] of the section [sectionId]. */
    @JvmStatic
    fun buildItemIntent(context: Context, itemId: String?, sectionId: String?, navFrom: String, openSocialCard: Boolean): Intent =
        Intent(context, DetailActivity::class.java)
            .putExtra("extra_current_item", itemId)
            .putExtra("extra_section_id", sectionId)
            .putExtra("flipboard_nav_from", navFrom)
            .putExtra("extra_open_social_card", openSocialCard)

    /** Starts [intent] (built by [buildItemIntent]) for a result with [requestCode]. */
    @JvmStatic
    fun startItemActivity(activity: Activity, item: FeedItem?, section: Section?, intent: Intent, requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
    }

    /** As [startItemActivity], with the activity [options] (the opening animation). */
    @JvmStatic
    fun startItemActivityWithOptions(activity: Activity, item: FeedItem?, section: Section?, intent: Intent, requestCode: Int, options: Bundle?) {
        activity.startActivityForResult(intent, requestCode, options)
    }

    /** Plays the video of an ad's hot spot: its page opens in the item screen. */
    @JvmStatic
    fun openVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        val intent = Intent(context, DetailActivity::class.java)
            .putExtra("detail_open_url", videoInfo.url)
            .putExtra("flipboard_nav_from", "advertisement")
        section?.let { intent.putExtra("extra_section_id", it.remoteId) }
        start(context, intent)
    }

    /**
     * Shows the video of the ad [adItem] at [videoUrl] full screen from [resumePosition]; the
     * screen's result (position, fired quartiles) goes to [onResult].
     */
    @JvmStatic
    fun openFullscreenVideo(
        activity: FlipboardActivity,
        fromView: View,
        adItem: FeedItem,
        videoUrl: String,
        metricValues: AdMetricValues?,
        allowAutoPlay: Boolean,
        resumePosition: Int,
        firedQuartileMetrics: BooleanArray,
        section: Section?,
        onResult: (Intent?) -> Unit,
    ) {
        val intent = Intent(activity, DetailActivity::class.java)
            .putExtra("detail_open_url", videoUrl)
            .putExtra("extra_current_item", adItem.id)
            .putExtra("flipboard_nav_from", "advertisement")
            .putExtra("vast_seek_to", resumePosition)
            .putExtra("video_fired_imp", firedQuartileMetrics)
        section?.let { intent.putExtra("extra_section_id", it.remoteId) }
        activity.startActivityForResultWithListener(intent, REQUEST_FULLSCREEN_VIDEO) { _, _, data -> onResult(data) }
    }

    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
