package external.activitypub

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.helpshift.Helpshift
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.service.FlipboardManager
import flipboard.service.SocialAccountHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.clickText
import testing.composeTexts
import testing.next
import testing.openProfileTab
import testing.showsText
import testing.signInAsNewAccount
import testing.typeText

/**
 * C.md J15 (connect a Pixelfed account: the server checks the instance, then its login opens), C.md J16 (the Mastodon
 * connect questions lead to the same) and D.md B5 (the screen's help opens the support chat for the signed-in user).
 */
@RunWith(RobolectricTestRunner::class)
class ActivityPubInstanceSelectorFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun signOut() = FlipboardManager.instance.resetUserByFlap()

    private fun openConnect(service: String): GenericFragmentActivity {
        SocialAccountHelper.launchServiceLogin(openProfileTab(), service, "test")
        return next(GenericFragmentActivity::class.java)
    }

    /** The login the screen starts: its service, host and origin; a successful login closes the screen. */
    private fun loginOpens(screen: GenericFragmentActivity, service: String, host: String) {
        var login: Intent? = null
        await { login = login ?: shadowOf(app).nextStartedActivity; login != null }
        assertEquals(ServiceLoginActivity::class.java.name, login!!.component!!.className)
        assertEquals(service, login!!.getStringExtra("service"))
        assertEquals(host, login!!.getStringExtra("service_host"))
        assertEquals("service_connect_$service", login!!.getStringExtra("extra_usage_login_opened_from"))
        assertFalse(screen.isFinishing)
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pixelfedInstanceCheckedThenLogin() {
        val screen = openConnect("pixelfed")
        val root = screen.window.decorView
        await { showsText(root, "Enter the name of your instance:") }
        // An instance the server doesn't know: its message in the error popup
        typeText(root, "nowhere.example")
        clickText(root, "Continue")
        await { showsText(root, "No pixelfed instance is known at nowhere.example") }
        clickText(root, "OK")
        await { !showsText(root, "No pixelfed instance is known at nowhere.example") }
        typeText(root, "pixels.example")
        clickText(root, "Continue")
        loginOpens(screen, "pixelfed", "pixels.example")
    }

    @Test
    fun mastodonQuestionsThenInstanceThenLogin() {
        val screen = openConnect("mastodon")
        val root = screen.window.decorView
        await { showsText(root, "Do you already have a Mastodon account?") }
        // "Nope." explains what is needed; Back returns to the question
        clickText(root, "Nope.")
        await { showsText(root, "To use this beta feature, you need a Mastodon Account") }
        screen.onBackPressedDispatcher.onBackPressed()
        await { showsText(root, "Do you already have a Mastodon account?") }
        clickText(root, "Yep!")
        await { composeTexts(root).any { it.first.config.contains(SemanticsActions.SetText) } }
        typeText(root, "social.example")
        clickText(root, "Continue")
        loginOpens(screen, "mastodon", "social.example")
    }

    @Test
    fun helpOpensTheSupportChat() {
        val user = signInAsNewAccount("Hal Help")
        val screen = openConnect("pixelfed")
        val root = screen.window.decorView
        await { showsText(root, "Enter the name of your instance:") }
        // The help icon: the button without a text
        val help = composeTexts(root).map { it.first }.last { n ->
            n.config.getOrNull(SemanticsProperties.Role) == Role.Button && composeTexts(root).none { (m, text) -> text.isNotEmpty() && m.parent?.id == n.id }
        }
        help.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals("conversation", Helpshift.getLastScreen())
        assertEquals(user.uid.toString(), Helpshift.getUser()["userId"])
    }
}
