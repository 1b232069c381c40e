package flipboard.activities

import android.view.View
import com.comscore.Analytics
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import testing.StandIn
import testing.await
import testing.next
import testing.openProfileTab
import testing.tap
import testing.views
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A.md A1: signing up with email and password from the profile tab after a first launch (the account keeps its topics); C.md J17: logging in with Twitter from the topic picker. */
@RunWith(RobolectricTestRunner::class)
class AccountLoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    @After
    fun signOut() {
        TwitterAuthClient.setActiveSession(null)
        FlipboardManager.instance.resetUserByFlap()
        FlipboardManager.instance.sharedPreferences.edit().remove("pref_pending_account_details").commit()
    }

    private fun type(login: AccountLoginActivity, id: Int, text: String) = login.findViewById<EditText>(id).setText(text)

    @Test
    fun signUpWithEmailFromTheProfileTab() {
        // A first launch: three topics picked
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        next(FirstLaunchCoverActivity::class.java).findViewById<View>(R.id.first_launch_get_started_button).performClick()
        val picker = next(TopicPickerActivity::class.java)
        var topics: List<TopicTagView> = emptyList()
        await { topics = views(picker.window.decorView).filterIsInstance<TopicTagView>(); topics.size >= 3 }
        topics.take(3).forEach { it.performClick() }
        picker.findViewById<View>(R.id.topic_picker_continue_button).performClick()
        // Until the first feeds have loaded, the home opens and no request is in flight: the looper runs with its clock held
        // (as in FirstLaunchTest), in real 20 ms pauses (the "Building your feed" spinner runs the clock that sleeps here see)
        val pause = CountDownLatch(1)
        val dispatcher = FlipboardManager.instance.networkManager.getClient().dispatcher
        repeat(1000) {
            if (shadowOf(app).peekNextStartedActivity() == null || dispatcher.runningCallsCount() > 0) { ShadowLooper.idleMainLooper(); pause.await(20, TimeUnit.MILLISECONDS) }
        }
        assertNotNull(shadowOf(app).nextStartedActivity)
        val picked = FlipboardManager.instance.user.sections.filter { it.remoteId.startsWith("sstream/") }.map { it.title }
        assertEquals(3, picked.size)
        val home = openProfileTab()
        home.findViewById<View>(R.id.profile_anonymous_signup_button).performClick()
        val login = next(AccountLoginActivity::class.java)
        tap(login.findViewById(R.id.account_login_email_button))
        val next = login.findViewById<View>(R.id.account_login_email_next_button)
        // Not an email nor a username: an error under the field, Next stays off
        type(login, R.id.account_login_username_or_email, "new reader@")
        assertEquals(app.getString(R.string.fl_account_reason_invalid_email), login.findViewById<TextInputLayout>(R.id.account_login_username_or_email_input_layout).error)
        assertFalse(next.isEnabled)
        type(login, R.id.account_login_username_or_email, "newreader@example.com")
        tap(next)
        // The server knows no such email: the sign-up password state; a short password gets the minimum-length hint
        val password = login.findViewById<TextInputLayout>(R.id.account_login_password_input_layout)
        await { password.isShown }
        type(login, R.id.account_login_password, "abc")
        assertTrue(password.error.toString().contains("6"))
        type(login, R.id.account_login_password, "secret123")
        tap(next)
        // The account is made; the details page asks for the full name
        val fullName = login.findViewById<EditText>(R.id.account_login_full_name)
        await { fullName.isShown }
        fullName.setText("New Reader")
        type(login, R.id.account_login_user_bio, "Reads everything.")
        tap(login.findViewById(R.id.account_login_details_next_button))
        await { login.isFinishing }
        val user = synchronized(store) { store.userByLogin("newreader@example.com")!! }
        assertEquals("New Reader", user.realName)
        // The optional username left blank: the account keeps the one it was given
        assertEquals("newreader", user.username)
        assertEquals(user.uid.toString(), FlipboardManager.instance.user.uid)
        // The new account is signed in and keeps the topics
        await { FlipboardManager.instance.user.isLoggedIn && FlipboardManager.instance.user.sections.map { it.title }.containsAll(picked) }
        // The profile shows the details as the server keeps them
        val profile = openProfileTab().window.decorView
        await { views(profile).any { it.id == R.id.profile_header_name && (it as TextView).text == "New Reader" } }
        assertTrue(views(profile).any { it.id == R.id.profile_header_bio && (it as TextView).text == "Reads everything." })
    }

    /** A.md A1's login, D.md K3: the audience measurement starts anonymous, and a password login gives it the user's id. */
    @Test
    fun passwordLoginTellsTheAudienceMeasurement() {
        val labels = Analytics.getConfiguration().getPublisherConfiguration("YOUR_PUBLISHER_ID")!!
        assertEquals("lo", labels.getPersistentLabel("cs_fpit"))
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, AccountLoginActivity.createIntent(app, true, false, "settings")).setup().get()
        tap(login.findViewById(R.id.account_login_email_button))
        type(login, R.id.account_login_username_or_email, "sam")
        val next = login.findViewById<View>(R.id.account_login_email_next_button)
        tap(next)
        await { login.findViewById<View>(R.id.account_login_password_input_layout).isShown }
        type(login, R.id.account_login_password, "password2")
        tap(next)
        await { login.isFinishing }
        assertEquals("li", labels.getPersistentLabel("cs_fpit"))
        assertEquals("1002", labels.getPersistentLabel("cs_fpid"))
    }

    /** D.md B2: a wrong password is refused; an emailed login link signs in, switches to that user and syncs it. */
    @Test
    fun loginLinkSwitchesUserAndSyncs() {
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, AccountLoginActivity.createIntent(app, true, false, "settings")).setup().get()
        tap(login.findViewById(R.id.account_login_email_button))
        type(login, R.id.account_login_username_or_email, "dana@example.com")
        val next = login.findViewById<View>(R.id.account_login_email_next_button)
        tap(next)
        val password = login.findViewById<View>(R.id.account_login_password_input_layout)
        await { password.isShown }
        type(login, R.id.account_login_password, "not-her-password")
        tap(next)
        var dialog: AlertDialog? = null
        await { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.isShowing == true }
        assertTrue(views(dialog!!.window!!.decorView).any { it is TextView && it.text.toString() == app.getString(R.string.generic_unauthorized_err_msg) })
        dialog!!.dismiss()
        assertTrue(FlipboardManager.instance.user.isAnonymous)
        // The link: the server mails a token, which the link opens the login screen with
        tap(login.findViewById(R.id.account_login_email_button_login_link))
        val flipper = login.findViewById<android.widget.ViewFlipper>(R.id.account_login_viewflipper)
        await { flipper.displayedChild == LoginStep.LOGIN_LINK_CHECK_EMAIL.index }
        val token = synchronized(store) { store.magicLinks.getValue("dana@example.com") }
        AccountLoginActivity.startFromLoginLink(login, "dana@example.com", token)
        val linked = next(AccountLoginActivity::class.java)
        await { linked.isFinishing }
        assertEquals("1001", FlipboardManager.instance.user.uid)
        await { FlipboardManager.instance.user.magazines.any { it.title == "Morning Reads" } }
    }

    @Test
    fun twitterLoginFromTheTopicPicker() {
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get()
        picker.findViewById<View>(R.id.topic_picker_login_button).performClick()
        val login = next(AccountLoginActivity::class.java)
        val twitter = login.findViewById<View>(R.id.account_login_twitter_button)
        // No Twitter session on the device: the login error dialog
        tap(twitter)
        var dialog: AlertDialog? = null
        await { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.isShowing == true }
        assertTrue(views(dialog!!.window!!.decorView).any { it is TextView && it.text.toString() == app.getString(R.string.generic_login_err_title) })
        dialog!!.dismiss()
        // Signed in to Twitter: its token logs in at the server, which links the Twitter user to an account
        TwitterAuthClient.setActiveSession(TwitterSession(TwitterAuthToken("tok", "sec"), 77L, "tweeter"))
        tap(twitter)
        await { FlipboardManager.instance.user.findAccount("twitter") != null }
        val user = synchronized(store) { store.user(FlipboardManager.instance.user.uid.toLong())!! }
        assertTrue(user.services.getValue("twitter").startsWith("twitter-"))
    }
}
