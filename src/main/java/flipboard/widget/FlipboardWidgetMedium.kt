package flipboard.widget

import flipboard.core.R

/** The medium home screen widget: the section's three newest items. */
class FlipboardWidgetMedium : FlipboardWidget(R.layout.widget_medium, 3)
