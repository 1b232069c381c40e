/*
 * Shows one audio feed item as a card with a title, an optional duration, an attribution line with
 * an optional service icon, an action bar and a play/pause overlay. bind fills every view from the
 * FeedItem and keeps a typed AudioItem copy. Both the overlay click handler and the playback
 * listener compare against that copy. Loaded artwork is redrawn into a bitmap, blurred, darkened
 * and set as the view background. The playback listener is registered only while the view is
 * attached to a window, so the overlay icon follows playback changes only during that time.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.lifecycleScope
import common.DurationFormatter
import ads2.getFlipboardActivity
import app.feed.AudioItem
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlinx.coroutines.launch
import media.PlaybackController
import observers.EmptyConsumer
import reactive.Optional
import reactive.bind
import text.StringUtils
import app.prefs.ViewUtils

class AudioView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs),
    FeedItemView {
    /**
     * The JvmName keeps the generated getter from clashing with the getItem() override declared
     * below. The private setter means only bind assigns the item, and reading it before the first
     * bind throws.
     */
    @get:JvmName("boundItem")
    lateinit var item: FeedItem
        private set
    override fun getItem(): FeedItem = item
    /**
     * This is null when the item does not convert to an AudioItem. In that case overlay clicks do
     * nothing.
     */
    private var validItem: AudioItem<FeedItem>? = null

    private val titleView by bindView<TextView>(R.id.item_title)
    private val durationView by bindView<TextView>(R.id.item_duration)
    private val subtitleView by bindView<TextView>(R.id.item_subtitle)
    private val serviceIconView by bindView<ImageView>(R.id.item_service_icon)
    private val imageView by bindView<FLMediaView>(R.id.item_image)
    private val itemActionBar by bindView<ItemActionBar>(R.id.item_action_bar)
    private val playOverlay by bindView<ImageView>(R.id.item_play_overlay)

    /**
     * Returns false for every offset and leaves the layout unchanged.
     */
    override fun setTopOffset(offset: Int) = false

    override fun getView(): AudioView {
        return this
    }

    override fun isCollapsible() = true

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        val audio = item.toValidItem(false)
        // The is-check on the star projection guards the unchecked cast. Any other converted type
        // leaves validItem null.
        validItem = if (audio is AudioItem<*>) audio as? AudioItem<FeedItem> else null

        this.titleView.text = item.title

        // Zero or negative durations become null, so the duration view is hidden instead of
        // showing a formatted zero.
        val durationSeconds = item.duration.takeIf { it > 0 }
        val durationText = durationSeconds?.let { DurationFormatter.format(it) }
        this.durationView.text = durationText
        this.durationView.visibility = if (durationText != null) View.VISIBLE else View.GONE

        // The black fill is set before the artwork request, so the card is dark until the blurred
        // image replaces it.
        setBackgroundColor(ViewUtils.getColor(context, R.color.true_black))
        item.availableImage?.let {
            StringUtils.applySchedulers(
                StringUtils.observeOnMain(ImageLoader.create(context).load(it).loadInto(imageView))
                    .map {
                        // Blurred, darkened copy of the loaded artwork for the background
                        var bitmapDrawable: BitmapDrawable? = null
                        // The drawable is read from the image view after the load emits, not from
                        // the emitted value. If it is null, an empty Optional flows on.
                        val drawable = imageView.drawable
                        if (drawable != null) {
                            // The bitmap uses the drawable's intrinsic size, and the whole
                            // drawable is drawn into it through the canvas.
                            val bitmap = Bitmap.createBitmap(
                                drawable.intrinsicWidth,
                                drawable.intrinsicHeight,
                                Bitmap.Config.ARGB_8888
                            )
                            val canvas = Canvas(bitmap)
                            drawable.draw(canvas)
                            val blurredBitmap = AttributionTextFormatter.blurBitmap(context, bitmap, 250)
                            // blurBitmap may return null, and then no background drawable is
                            // produced.
                            if (blurredBitmap != null) {
                                bitmapDrawable = BitmapDrawable(resources, blurredBitmap)
                                ViewUtils.applyBlend(
                                    bitmapDrawable,
                                    ViewUtils.getColor(context, R.color.image_foreground_darkening),
                                    BlendModeCompat.DARKEN
                                )
                            }
                        }
                        // Wrapping the result in an Optional lets a missing drawable still reach
                        // doOnNext, which assigns the wrapped value to background.
                        Optional(bitmapDrawable)
                    }
            )
                .bind(this)
                .doOnNext { value -> background = value.value }
                .subscribe(EmptyConsumer())
        }

        val attribution = AttributionTextFormatter.formatAttribution(item)
        if (attribution != null) {
            subtitleView.text = attribution
            subtitleView.visibility = View.VISIBLE
            val serviceIcon = FlipboardManager.instance.getConfigServiceFromDomain(item.sourceDomain)
            // The icon is shown only when the config service matched by the item's source domain
            // has the id "soundcloud". Every other attribution hides it.
            if (serviceIcon != null && serviceIcon.id == "soundcloud") {
                serviceIconView.visibility = View.VISIBLE
                ImageLoader.create(context).load(serviceIcon.icon).into(serviceIconView)
            } else {
                serviceIconView.visibility = View.GONE
            }
        } else {
            subtitleView.visibility = View.GONE
        }
        itemActionBar.setInverted(true)
        itemActionBar.bind(section, item, this)
        bindPlayButton(section)
    }

    private fun bindPlayButton(section: Section) {
        // The listener reads validItem when clicked, so after a rebind the same listener targets
        // the new item.
        playOverlay.setOnClickListener {
            val item = validItem
            if (item != null) {
                val activity = getFlipboardActivity()
                // The work runs in the hosting activity's lifecycleScope. If the controller's
                // current item is this one, playback toggles pause; otherwise this item starts
                // playing within the section.
                activity.lifecycleScope.launch {
                    val mediaController = PlaybackController.get(context)
                    if (mediaController.isCurrentItem(item)) {
                        mediaController.togglePause()
                    } else {
                        mediaController.play(item, section)
                    }
                }
            }
        }
    }

    private fun onPlaybackStateChanged(currentItemId: String?, isPlaying: Boolean) {
        // For example, if validItem has id "a", the callback gets "a" and isPlaying is true, the
        // pause icon shows. A different id, or isPlaying false, shows the play icon.
        val isCurrentItem = currentItemId == validItem?.id
        val icon =
            if (isCurrentItem && isPlaying) R.drawable.audio_pause_button_inverted
            else R.drawable.audio_play_button_inverted
        playOverlay.setImageResource(icon)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Adding the listener on attach and removing it on detach keeps updates limited to the
        // time the view is in a window.
        PlaybackController.get(context).addPlaybackListener(::onPlaybackStateChanged)
    }

    override fun onDetachedFromWindow() {
        PlaybackController.get(context).removePlaybackListener(::onPlaybackStateChanged)
        super.onDetachedFromWindow()
    }

    /**
     * The top padding is the action bar height only when full-bleed is requested in phone mode;
     * otherwise it is 0. The other three sides are always reset to 0.
     */
    fun setFullBleedIntoHeader(fullBleedIntoHeader: Boolean) {
        val topPadding =
            if (fullBleedIntoHeader && FlipboardManager.instance.isPhoneMode) resources.getDimensionPixelSize(
                R.dimen.action_bar_height
            ) else 0
        setPadding(0, topPadding, 0, 0)
    }
}
