package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.settings.AdSettingsFragment
import flipboard.activities.FlipboardActivity

/**
 * The partner ad settings (the ad server and ad unit overrides), opened from the about screen.
 */
class PartnerAdsPreferenceActivity : FlipboardActivity() {

    override fun getScreenName() = "partner_ads_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, AdSettingsFragment()).commit()
        }
    }

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(Intent(context, PartnerAdsPreferenceActivity::class.java))
        }
    }
}
