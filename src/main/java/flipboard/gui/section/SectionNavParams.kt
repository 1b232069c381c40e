/*
 * Bundles what section navigation needs; @JvmOverloads lets Java callers omit the two trailing
 * false-defaulted flags.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

class SectionNavParams @JvmOverloads constructor(
    val flipboardActivity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val isNavFromItemPromoted: Boolean = false,
    val isScrolling: Boolean = false,
)
