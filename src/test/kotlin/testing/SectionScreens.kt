package testing

import ads2.SignInManager
import android.view.View
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts the app from its launcher with [sectionId] to open: the home opens, then the section screen on top of it. */
fun openSectionFromLauncher(sectionId: String): SectionActivity {
    FlipboardManager.instance.markFirstLaunchDone()
    Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createLaunchIntent(RuntimeEnvironment.getApplication(), "test", sectionId)).setup()
    next(HomeCarouselActivity::class.java)
    return next(SectionActivity::class.java)
}

/** Signs in with the account's login and password through the app's sign-in; [signOut] undoes it. */
fun signIn(login: String, password: String) {
    var result: String? = null
    SignInManager.signIn(login, password, null, false, object : SignInManager.SignInListener {
        override fun onSignInSuccess(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { result = "ok" }
        override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) { result = errorMessage ?: "error" }
    })
    await { result != null }
    assertEquals("ok", result)
}

/** Back to an anonymous user, as after the server asked the app to reset its user. */
fun signOut() = FlipboardManager.instance.resetUserByFlap()

/** Taps the row of a shown sheet or list whose text is [title]: the nearest clickable view around that text. */
fun tapRow(root: View, title: String) {
    var v: View? = views(root).first { it is TextView && it.text.toString() == title && it.isShown }
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
}

/** The Compose semantics nodes (merged) of the Compose views under [root]. */
fun composeNodes(root: View): List<SemanticsNode> {
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    return views(root).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
}
