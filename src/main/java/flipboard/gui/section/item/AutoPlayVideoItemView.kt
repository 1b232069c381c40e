/*
 * Shows a feed item's video with its title, publisher attribution and action bar, playing the
 * video inline when autoplay is allowed and otherwise showing a still preview with a play button.
 * bind stores the item and section, fills the child views, picks which layer is visible, and
 * subscribes to the video's state stream to drive the progress spinner. onMeasure sizes the video
 * box from the item's aspect ratio and drops the title or attribution when they do not fit.
 * onLayout centres that block between the top offset and the action bar pinned at the bottom. bind
 * must run before measuring, since onMeasure reads the lateinit item, and the offset from
 * setTopOffset feeds both passes.
 */
package flipboard.gui.section.item

import activation.ActivationListener
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPageCallback
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import observers.EmptyConsumer
import app.prefs.ViewUtils
import ads2.VideoSourceResolver
import ads2.logNonFatal

class AutoPlayVideoItemView(context: Context) : MarginAwareViewGroup(context), CarouselPageCallback, FeedItemView, ActivationListener {

    private val videoView by bindView<FLFlippableVideoView>(R.id.autoplay_video_view)
    private val titleTextView by bindView<TextView>(R.id.autoplay_video_title)
    private val publisherAttributionView by bindView<AttributionPublisher>(R.id.autoplay_video_publisher)
    private val previewImageView by bindView<FLMediaView>(R.id.autoplay_video_image)
    private val progressBar by bindView<ProgressBar>(R.id.autoplay_progress_bar)
    private val playButton by bindView<ImageView>(R.id.autoplay_play_button)
    private val itemActionBar by bindView<ItemActionBar>(R.id.autoplay_video_action_bar)
    /**
     * Pixel size of the item_space dimension, resolved lazily and used as equal padding on every
     * side on tablets.
     */
    private val itemSpace by lazyViewDimenPixelSizeFinder(R.dimen.item_space)

    /**
     * Space reserved above the video in both onMeasure and onLayout, updated through setTopOffset.
     */
    private var scrollOffset = 0
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * The getter ANDs the stored flag with VideoSourceResolver.isFtvAllowed() on every read, so
     * assigning true does not guarantee a true read, and separate reads can disagree if that check
     * changes.
     */
    var allowAutoPlay = true
        get() = field && VideoSourceResolver.isFtvAllowed()
    private lateinit var item: FeedItem
    private lateinit var section: Section

    init {
        LayoutInflater.from(context).inflate(R.layout.item_autoplay_video, this)
        // Forwards play button taps to this view's own click handling, so tapping the button acts
        // like tapping the item.
        playButton.setOnClickListener { performClick() }
    }

    override fun setTopOffset(offset: Int): Boolean {
        this.scrollOffset = offset
        return true
    }

    override fun onActiveChanged(active: Boolean): Boolean {
        // Only ever switches autoplay on, never off. It is skipped for items whose parent group is
        // a storyboard, and a null parent group counts as not a storyboard. The active flag is
        // returned unchanged.
        if (item.parentGroup?.isStoryBoard != true && allowAutoPlay) {
            videoView.setAutoPlay(true)
        }
        return active
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): AutoPlayVideoItemView {
        return this
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        if (FlipboardManager.instance.isTablet) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }
        setBackgroundColor(-0x1000000)
        ViewUtils.setText(titleTextView, item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item, this)
        itemActionBar.setInverted(true)
        val previewImage: Image? = item.availableImage
        previewImageView.setBackgroundColor(ViewUtils.getColor(context, R.color.gray_dark))
        // With no image, the preview keeps the dark gray background set just above.
        if (previewImage != null) {
            ImageLoader.create(context)
                    .placeholder(R.color.gray_dark)
                    .load(previewImage)
                    .into(previewImageView)
        }
        // The four visibilities are paired: with autoplay, the video and spinner show and the
        // preview and play button hide; without it, the reverse.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        if (allowAutoPlay) {
            // Prefers the clip URL and falls back to the H.264 URL. Without autoplay no URL is
            // set, but prepare is still called below.
            videoView.setVideoUrl(item.videoClipURL ?: item.h264URL)
        }
        videoView.prepare(false)
        // Player states drive the spinner: it is shown while preparing or buffering and hidden
        // once playing, paused, stopped or buffered. Errors are logged as non-fatal without
        // changing the UI, and all other states are ignored.
        videoView.getVideoStateObservable().subscribe(object : EmptyConsumer<FLFlippableVideoView.VideoStateChange>() {
            override fun onNext(videoStateChange: FLFlippableVideoView.VideoStateChange) {
                when (videoStateChange.state) {
                    FLFlippableVideoView.PlayerState.Error -> {
                        logNonFatal(IllegalStateException("Error playing video"))
                    }
                    FLFlippableVideoView.PlayerState.Preparing, FLFlippableVideoView.PlayerState.Buffering -> {
                        progressBar.visibility = View.VISIBLE
                    }
                    FLFlippableVideoView.PlayerState.Playing, FLFlippableVideoView.PlayerState.Paused, FLFlippableVideoView.PlayerState.Stopped, FLFlippableVideoView.PlayerState.Buffered -> {
                        progressBar.visibility = View.GONE
                    }
                    else -> {
                    }
                }
            }
        })
    }

    override fun isCollapsible(): Boolean {
        return true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        // Despite its name, this holds the bottom edge inside the padding; the action bar is laid
        // out against it.
        val verticalCenter = b - t - paddingBottom
        var yTop = paddingTop
        val topOfVideo = yTop + scrollOffset

        val actionBarTop = verticalCenter - layoutAtBottom(itemActionBar, verticalCenter, left, right, Gravity.CENTER)
        val centerSpace = actionBarTop - topOfVideo
        // The video and the preview get the same exact size in onMeasure and sit at the same top,
        // so the taller of the two fixes the block height whichever one is visible.
        val videoHeight = maxOf(getMarginHeight(videoView), getMarginHeight(previewImageView))
        val strayPixels = videoHeight + getMarginHeight(titleTextView) + getMarginHeight(publisherAttributionView)
        // Centres the video, title and attribution block in the space between topOfVideo and the
        // action bar. For example, with topOfVideo 100, actionBarTop 900 and a block of 500,
        // centerSpace is 800 and yTop = 400 - 250 + 100 = 250, so the block spans 250 to 750.
        yTop = (centerSpace / 2) - strayPixels / 2 + topOfVideo
        layoutAtTop(previewImageView, yTop, left, right, Gravity.CENTER)
        layoutAtTop(videoView, yTop, left, right, Gravity.CENTER)
        val bottomOfVideo = yTop + videoHeight
        // The spinner and play button are both centred over the video box.
        layoutCentered(progressBar, left, yTop, right, bottomOfVideo)
        layoutCentered(playButton, left, yTop, right, bottomOfVideo)
        yTop = bottomOfVideo + layoutAtTop(titleTextView, bottomOfVideo, left, right, Gravity.START)
        layoutAtTop(publisherAttributionView, yTop, left, right, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val usefulWidth = widthSize - paddingLeft - paddingRight
        val usefulHeight = heightSize - paddingTop - paddingBottom

        // Measure the progress indicator and play button, which can be any size, just for size info
        measureChildWithoutUsed(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(playButton, widthMeasureSpec, heightMeasureSpec)

        // Set up the action bar
        measureChildWithoutUsed(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        // The top offset and the action bar are counted first, so the video gets only the height
        // that remains.
        var usedHeight = scrollOffset + getMarginHeight(itemActionBar)

        // Set up the video view
        val aspectRatio = if (item.width != 0 && item.height != 0) (item.width.toDouble() / item.height) else 16.0 / 9.0
        var videoWidth = usefulWidth
        var videoHeight = (videoWidth / aspectRatio).toInt()
        val availableHeight = usefulHeight - usedHeight
        // The video first takes the full width; if too tall, it is clamped to the available height
        // and its width shrinks to keep the ratio. For example, width 1080 at 16:9 gives height
        // 607; if only 500 is available, the box becomes 888 by 500.
        if (videoHeight > availableHeight) {
            videoHeight = availableHeight // try to adapt to the available height
            videoWidth = (videoHeight * aspectRatio).toInt()
        }
        measureChildWithoutUsed(videoView,
                MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY))
        measureChildWithoutUsed(previewImageView,
                MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY))
        usedHeight += videoHeight
        // Both views are reset to visible on every pass, so hiding them in an earlier pass does
        // not carry over.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        if (usedHeight < usefulHeight) {
            // We have room for more content.  Will the title fit?
            measureChildWithoutUsed(titleTextView, widthMeasureSpec, heightMeasureSpec)
            usedHeight += getMarginHeight(titleTextView)
            if (usedHeight > usefulHeight) {
                // The attribution is hidden along with the title, so it never appears without one.
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {

                // We got the title.  Will the attribution fit?
                measureChildWithoutUsed(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += getMarginHeight(publisherAttributionView)
                if (usedHeight > usefulHeight) publisherAttributionView.visibility = View.GONE
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The page-active state is always passed to the video, but autoplay and play/pause change only
     * when autoplay is allowed, so otherwise the video is never started here.
     */
    override fun setCarouselPageActive(pageActive: Boolean) {
        videoView.setPageActive(pageActive)
        if (allowAutoPlay) {
            videoView.setAutoPlay(pageActive)
            if (pageActive) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }
}
