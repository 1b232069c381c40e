/*
 * A section page for one ad: at construction it hides the header and calls setImagePage(true), and
 * it overrides the score overlay hook with an empty body so nothing is drawn there.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

class AdSectionView(
    context: Context,
    group: Group,
    section: Section,
    parentSection: Section?,
    navFrom: String,
    val ad: Ad) : SectionPage(context, group, section, parentSection, null, navFrom) {


    init {
        // headerView is nullable; when it is null this step does nothing.
        headerView?.visibility = View.GONE
        setImagePage(true);
    }



    /**
     * Ad pages draw no score overlay.
     */
    override fun drawScoreOverlay(canvas: Canvas, textPaint: Paint) {
    }

}
