package app.community

import android.view.Gravity
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section

/**
 * Builds the toolbar's link from a single item up to its [section] in the app: the section's
 * title, which opens the section when tapped.
 */
class UpToFlipboardView(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val navFrom: String,
) {
    fun create(): TextView {
        val view = FLTextView(activity)
        view.text = section.title
        view.maxLines = 1
        view.gravity = Gravity.CENTER_VERTICAL
        view.setOnClickListener {
            SectionLauncher.fromSection(section).startActivity(activity, navFrom)
        }
        return view
    }
}
