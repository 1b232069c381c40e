package detail

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Shows an image item full screen, fitted to the screen. A single tap is handed to the listener.
 */
@SuppressLint("ViewConstructor")
class ImageDetailView(activity: FlipboardActivity, val section: Section?, val item: FeedItem) : FrameLayout(activity) {
    private val imageView = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private var onSingleTap: (() -> Unit)? = null
    private val gestureDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap?.invoke()
            return onSingleTap != null
        }
    })

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val image = item.availableImage
        if (image != null) {
            ImageLoader.create(activity).load(image).into(imageView)
        } else {
            ImageLoader.create(activity).loadUrl(item.imageUrl).into(imageView)
        }
    }

    fun setOnSingleTapListener(listener: () -> Unit) {
        onSingleTap = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(ev)
        return false
    }
}
