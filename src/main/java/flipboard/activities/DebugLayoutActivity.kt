/*
 * Shows every item layout from SectionPageTemplateAdapter in a list, or in a two-column grid on
 * tablets, and the adapter also handles item clicks. The content view ends up as a freshly
 * inflated copy of settings_screen that the code rearranges.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * Test activity to give an example of each types of supported item layouts
 */
class DebugLayoutActivity : FlipboardActivity() {
    override fun getScreenName() = "debug_layout"

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.settings_screen)
        val root = View.inflate(this, R.layout.settings_screen, null)
        val container = root as ViewGroup
        val adapter = SectionPageTemplateAdapter(this)
        // Clean the XML layout
        if (FlipboardManager.instance.isTablet) {
            container.removeView(container.findViewById(R.id.settings_listview))
            val grid = GridView(this)
            grid.setAdapter(adapter)
            grid.numColumns = 2
            grid.setOnItemClickListener(adapter)
            container.addView(grid)
        } else {
            val list = container.findViewById<ListView>(R.id.settings_listview)
            list.adapter = adapter
            list.setOnItemClickListener(adapter)
        }
        toolbar.title = "Layout templates"
        setContentView(container)
    }
}
