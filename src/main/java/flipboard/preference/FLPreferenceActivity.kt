package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.settings.AccountSettingsFragment
import app.settings.SettingsFragment
import flipboard.activities.FlipboardActivity

/**
 * The settings screen. It opens on the main settings or on one of their sub-screens, and a
 * preference that names a fragment opens that fragment on top, with back returning to the list.
 */
class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    enum class Screen { Settings, Account }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val screen = intent.getStringExtra(EXTRA_SCREEN)?.let { Screen.valueOf(it) } ?: Screen.Settings
            val fragment: Fragment = when (screen) {
                Screen.Settings -> SettingsFragment()
                Screen.Account -> AccountSettingsFragment()
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        val fragmentName = pref.fragment ?: return false
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, fragmentName)
        fragment.arguments = pref.extras
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
        return true
    }

    companion object {
        private const val EXTRA_SCREEN = "settings_screen"

        /** Opens the settings on [screen]. */
        @JvmStatic
        fun launchScreen(context: Context, screen: Screen) {
            context.startActivity(Intent(context, FLPreferenceActivity::class.java).putExtra(EXTRA_SCREEN, screen.name))
        }

        /** Opens the main settings. */
        @JvmStatic
        fun launch(context: Context) = launchScreen(context, Screen.Settings)

        @JvmStatic
        fun start(context: Context) = launch(context)
    }
}
