package flipboard.app.flipping

import android.graphics.Canvas
import android.view.View

/**
 * A page a flipping container turns. It may hold several pages of its own, of which
 * [getCurrentPage] is shown, and draws one of them onto a canvas for the turning animation.
 */
interface FlippingPage {
    fun getCurrentPage(): Int

    fun getView(): View

    fun drawPage(canvas: Canvas, pageNumber: Int)
}

/**
 * A view that turns pages, showing the page at [currentIndex].
 */
interface FlippingContainer {
    val currentIndex: Int
}
