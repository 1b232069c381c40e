package tv

import android.widget.Button
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.core.R
import flipboard.gui.SubTabController

/**
 * The explore tab's "tv" group: an entry that opens the local TV screen. The flag is handed on as
 * the screen's switchingLocation.
 */
class TvSubTabController(private val activity: FlipboardActivity, private val switchingLocation: Boolean) : SubTabController {
    override val view = Button(activity).apply {
        setText(R.string.local_tv_title)
        setOnClickListener { FlipboardLocalTvActivity.launch(activity, switchingLocation) }
    }

    override fun openSubTab(targetSubTabId: String?, navFrom: String?) = Unit

    override fun refresh() = Unit
}
