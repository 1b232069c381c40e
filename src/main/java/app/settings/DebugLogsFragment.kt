package app.settings

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import flipboard.util.DebugTunnelLogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The debug settings' log screen: the app's recent log lines, read off the main thread and shown
 * as selectable text.
 */
class DebugLogsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = Math.round(16 * context.resources.displayMetrics.density)
        val logView = TextView(context).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(padding, padding, padding, padding)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            logView.text = withContext(Dispatchers.IO) { DebugTunnelLogUtil.tunnelLogs() }.orEmpty()
        }
        return ScrollView(context).apply { addView(logView) }
    }
}
