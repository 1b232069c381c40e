package flipboard.widget

import flipboard.core.R

/** The small home screen widget: the section's newest item. */
class FlipboardWidgetSmall : FlipboardWidget(R.layout.widget_small, 1)
