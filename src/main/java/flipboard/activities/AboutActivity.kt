package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import ads2.ActivityNavigator
import ads2.UrlOpener
import flipboard.abtest.RemoteConfigFlags
import flipboard.core.R
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import push.FcmManager
import text.StringFormatter
import text.StringUtils

class AboutActivity : FlipboardActivity() {
    /**
     * Touch-downs since the last ACTION_UP; only ACTION_UP resets it to zero.
     */
    private var touchState = 0
    /**
     * Position of the latest ACTION_DOWN, used to measure the drag at ACTION_UP.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    private val app get() = FlipboardManager.instance

    private fun onPartnerAdsLongClick(root: View, v: View): Boolean {
        PartnerAdsPreferenceActivity.launch(root.context)
        return true
    }

    /**
     * The FCM token row is hidden once the token request reports back, whatever token arrives.
     */
    private fun hideViewOnCallback(tv: TextView, activity: AboutActivity, key: String?) {
        tv.visibility = View.GONE
    }

    // Counts touch-downs to detect a hidden swipe sequence.
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // Masking drops the pointer index bits. Only ACTION_DOWN and ACTION_UP are handled, so
        // pointer-down, move and cancel events never change the count.
        when (me.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                touchState++
                touchDownX = me.x
                touchDownY = me.y
            }

            MotionEvent.ACTION_UP -> {
                if (touchState == 1) {
                    // With one touch-down, a nearly vertical drag of more than 400 px downward is
                    // dispatched normally.
                    if (Math.abs(me.x - touchDownX) < 50 && me.y > touchDownY + 400) {
                        return super.dispatchTouchEvent(me)
                    }
                } else if (touchState == 2) {
                    // With two pending touch-downs, a mostly horizontal drag of more than 100 px
                    // to the right is consumed.
                    if (Math.abs(me.y - touchDownY) < 50 && me.x > touchDownX + 100) {
                        return true
                    }
                } else if (touchState == 3) {
                    // With three, the same rightward drag opens a fixed page through UrlOpener.
                    if (Math.abs(me.y - touchDownY) < 50 && me.x > touchDownX + 100) {
                        UrlOpener.openUrl(
                            this@AboutActivity,
                            "https://links.example/about-android",
                            null,
                        )
                    }
                }
                // Any ACTION_UP that ends a count above 1 is consumed and resets the sequence.
                if (touchState > 1) {
                    touchState = 0
                    return true
                }
                touchState = 0
            }
        }
        // While the count is above 1, every event, moves included, is kept from the views.
        return touchState > 1 || super.dispatchTouchEvent(me)
    }

    override fun getScreenName() = "about"

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Stops setup when the activity is already finishing after super.onCreate, so no layout or
        // listeners are created.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.about_screen)
        val flipboardVersionView = findViewById<TextView>(R.id.about_flipboard_version)
        val copyrightView = findViewById<TextView>(R.id.about_flipboard_copyright)
        val buildDateView = findViewById<TextView>(R.id.about_build_date)
        val udidView = findViewById<TextView>(R.id.about_udid)
        val fcmTokenView = findViewById<TextView>(R.id.about_fcm_token)
        val userIdView = findViewById<TextView>(R.id.about_userid)
        val onboardingTrackerStateView =
            findViewById<TextView>(R.id.about_onboarding_tracker_state)
        val flipboardLogoView = findViewById<View>(R.id.about_flipboard_logo)
        // The logo long press exists only while enable_ads_partner_settings is on or unset.
        if (RemoteConfigFlags.isPartnerAdsEnabled) {
            flipboardLogoView.setOnLongClickListener { v: View ->
                onPartnerAdsLongClick(flipboardLogoView, v)
            }
        }
        flipboardVersionView.text = StringFormatter.format(
            "%s %s",
            getString(R.string.flipboard_app_title),
            FlipboardManager.instance.versionName,
        )
        copyrightView.text = StringFormatter.format(
            "%s",
            getString(R.string.about_screen_copyright),
        )
        buildDateView.text = "${FlipboardManager.instance.buildNumber}, store"
        val udid = app.udid
        // A null device id leaves the view with no text.
        udidView.text = if (udid != null) StringUtils.sanitize(udid) else null
        val activity = this
        FcmManager.requestFcmToken { token ->
            hideViewOnCallback(
                fcmTokenView,
                activity,
                token,
            )
        }
        val uid = app.user.uid
        // The user id and onboarding tracker rows are always hidden on this screen.
        userIdView.visibility = View.GONE
        onboardingTrackerStateView.visibility = View.GONE
        findViewById<View>(R.id.about_terms_of_use).setOnClickListener { view: View ->
            openTermsOfUse(
                activity,
                view,
            )
        }
        findViewById<View>(R.id.about_privacy_policy).setOnClickListener { view: View ->
            openPrivacyPolicy(
                activity,
                view,
            )
        }
        findViewById<View>(R.id.about_licenses).setOnClickListener { view: View ->
            openLicenses(
                activity,
                view,
            )
        }
    }

    private fun openTermsOfUse(activity: AboutActivity, view: View) {
        ActivityNavigator.openWebPage(
            activity,
            activity.getString(R.string.about_screen_terms_of_use),
            ConfigLoader.getConfig().termsOfUseURLString,
            "about",
        )
    }

    private fun openPrivacyPolicy(activity: AboutActivity, view: View) {
        ActivityNavigator.openWebPage(
            activity,
            activity.getString(R.string.about_screen_privacy_policy),
            ConfigLoader.getConfig().privacyPolicyURLString,
            "about",
        )
    }

    private fun openLicenses(activity: AboutActivity, view: View) {
        ActivityNavigator.openLicenses(activity, "about")
    }
}
