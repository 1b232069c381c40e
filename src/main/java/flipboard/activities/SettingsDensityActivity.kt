package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * Picks how densely items are laid out: for the section named by "extra_section_id", or for the
 * whole account when there is none. Choosing a row stores it and closes the screen.
 */
class SettingsDensityActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        val sectionId = intent.getStringExtra("extra_section_id")
        val section = sectionId?.let { FlipboardManager.instance.user.findSection(it) }
        val forSection = sectionId != null
        val current = if (section != null) section.prominenceOverride else FlipboardManager.instance.user.state?.data?.prominenceOverrideType
        val choices = listOf<String?>(null) + densities
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, choices.map { getDensityDisplayName(it, forSection) })
        list.setItemChecked(choices.indexOf(current).coerceAtLeast(0), true)
        list.setOnItemClickListener { _, _, position, _ ->
            val density = choices[position]
            if (section != null) {
                section.prominenceOverride = density
            } else if (!forSection) {
                FlipboardManager.instance.user.setProminenceOverride(density)
            }
            finish()
        }
        setContentView(list)
        title = getString(R.string.prominence_override_density_display)
    }

    companion object {
        /** The stored override values, from the fewest to the most items on a page. */
        private val densities = listOf("low", "medium", "high")

        /**
         * The name shown for [density]. No override means the section follows the account's
         * setting ([forSection]) or the account takes the normal layout.
         */
        @JvmStatic
        fun getDensityDisplayName(density: String?, forSection: Boolean): String {
            val resources = FlipboardManager.instance.resources
            return resources.getString(when (density) {
                "low" -> R.string.density_low
                "medium" -> R.string.density_medium
                "high" -> R.string.density_high
                else -> if (forSection) R.string.density_default_section else R.string.density_default
            })
        }
    }
}
