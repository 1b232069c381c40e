package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import ads2.ActivityNavigator
import ads2.HappyUserTracker
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * The launcher screen. It shows nothing itself: on the first launch it opens the welcome screen,
 * afterwards the home carousel (opening the section the launch names, if any); then it finishes.
 */
class LaunchActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HappyUserTracker.recordAppLaunch()
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: NAV_FROM_LAUNCHER
        val next = if (FlipboardManager.instance.isFirstLaunch) {
            ActivityNavigator.buildActivityIntent(this, navFrom)
        } else {
            HomeCarouselActivity.buildIntent(this, navFrom, sectionIdToOpen = intent.getStringExtra(EXTRA_SECTION_ID_TO_OPEN))
        }
        startActivity(next)
        finish()
    }

    companion object {
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val EXTRA_SECTION_ID_TO_OPEN = "extra_section_id_to_open"
        private const val NAV_FROM_LAUNCHER = UsageEvent.NAV_FROM_STARTUP

        /** Starts the app again from the launcher; [navFrom] says what started it. */
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent =
            Intent(context, LaunchActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom)

        /** Like [createIntent]; home then opens the section [sectionIdToOpen] when one is given. */
        @JvmStatic
        @JvmOverloads
        fun createLaunchIntent(context: Context, navFrom: String, sectionIdToOpen: String? = null): Intent =
            createIntent(context, navFrom).apply {
                if (sectionIdToOpen != null) putExtra(EXTRA_SECTION_ID_TO_OPEN, sectionIdToOpen)
            }
    }
}
