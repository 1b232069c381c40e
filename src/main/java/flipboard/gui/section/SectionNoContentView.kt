/*
 * Section page shown when there is no content. It is built on a synthetic loading group, fills
 * with the default background and hosts one NoContentView bound to the section, with measurement
 * and its hidden, event and score-overlay hooks left empty.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class SectionNoContentView(context: Context, section: Section, parentSection: Section?, navFrom: String, hideHeader: Boolean = false)
    : SectionPage(context, Group(null, PageTemplates.loadingTemplate, FeedItem("synthetic-client-unknown-item-type"), Group.GroupKind.LOADING).apply {
        this.hideHeader = hideHeader
    }, section, parentSection, null, navFrom) {

    private var noContentView: NoContentView
    override val isMeasurementEnabled: Boolean
        get() = false

    init {
        setBackgroundColor(ViewUtils.getColorFromAttr(context, R.attr.backgroundDefault))
        noContentView = View.inflate(context, R.layout.no_content, null) as NoContentView
        noContentView.section = section
        addItemViewHolder(noContentView)
    }

    fun clearLoading() {
        FlipboardManager.getInstance().runFunctionOnMainThread({
            noContentView.loading = false
        })
    }

    override fun onHidden(timeSpentMillis: Long) {
    }

    override fun bindEvents() {
    }

    override fun drawScoreOverlay(canvas: Canvas, textPaint: Paint) {
    }
}
