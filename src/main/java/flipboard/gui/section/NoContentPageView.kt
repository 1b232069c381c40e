package flipboard.gui.section

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.prefs.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.model.invalidInvite
import flipboard.service.Section

/**
 * The page of an empty section the reader was invited to: the empty-section text and a button to
 * accept the invite. A refused invite only shows the text.
 */
class NoContentPageView(activity: FlipboardActivity, invite: Invite?, section: Section, parentSection: Section?, navFrom: String)
    : SectionPage(activity, Group(null, PageTemplates.loadingTemplate, FeedItem("synthetic-client-unknown-item-type"), Group.GroupKind.NO_CONTENT), section, parentSection, null, navFrom) {

    private val noContentView: NoContentView = View.inflate(activity, R.layout.no_content, null) as NoContentView

    override val isMeasurementEnabled: Boolean
        get() = false

    init {
        setBackgroundColor(ViewUtils.getColorFromAttr(activity, R.attr.backgroundDefault))
        noContentView.section = section
        noContentView.loading = false
        if (invite != null && invite != invalidInvite) {
            noContentView.showAcceptInvite { onAccepted -> acceptInvite(activity, section, section.sectionId, onAccepted) }
        }
        addItemViewHolder(noContentView)
    }

    override fun onHidden(timeSpentMillis: Long) {
    }

    override fun bindEvents() {
    }

    override fun drawScoreOverlay(canvas: Canvas, textPaint: Paint) {
    }
}
