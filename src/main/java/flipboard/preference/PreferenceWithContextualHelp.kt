package flipboard.preference

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import ads2.HelpshiftSupport
import flipboard.core.R

/**
 * A settings row with a help button beside it. The button opens the help publication
 * [helpPublicationId]; the row itself behaves like any other preference.
 */
class PreferenceWithContextualHelp(context: Context, private val helpPublicationId: String) : Preference(context) {

    init {
        widgetLayoutResource = R.layout.preference_widget_contextual_help
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.preference_contextual_help_button)?.setOnClickListener { view ->
            findActivity(view.context)?.let { HelpshiftSupport.openPublication(it, helpPublicationId) }
        }
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
