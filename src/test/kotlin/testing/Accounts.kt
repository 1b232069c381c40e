package testing

import ads2.SignInManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.RequestLogger
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubserver.User

/** Signs in with the account's login and password through the app's sign-in; FlipboardManager.resetUserByFlap undoes it. */
fun signInAs(login: String, password: String) {
    StandIn.pointAppAtServer()
    var result: String? = null
    SignInManager.signIn(login, password, null, false, object : SignInManager.SignInListener {
        override fun onSignInSuccess(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { result = "ok" }
        override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) { result = errorMessage ?: "error" }
    })
    await { result != null }
    assertEquals("ok", result)
}

/** A new account in the stand-in server's store (password "password9"), signed in; resetUserByFlap undoes it. */
fun signInAsNewAccount(realName: String): User {
    val store = StandIn.server.store
    val user = synchronized(store) {
        val uid = store.newId()
        User(uid, "reader$uid", realName, "reader$uid@example.com", "password9").also { store.users[uid] = it }
    }
    signInAs(user.email!!, "password9")
    return user
}

/** The home as a later launch opens it, on its profile tab. */
fun openProfileTab(): HomeCarouselActivity {
    FlipboardManager.instance.markFirstLaunchDone()
    // The home asks for a signed-in user's info as it opens, and the tab for its feeds; each answer replaces the user's
    // accounts with the server's at the time of asking, so they are waited for before a test changes them: the logged
    // answer, or (its log entry may share its file name with another request's of the same millisecond) the asking done
    // and no request in flight; a user with a state change still to send is not asked for (UserData.refreshUserInfo).
    val user = FlipboardManager.instance.user
    val fetchesUserInfo = user.needsUserInfoRefresh(System.currentTimeMillis())
    Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createLaunchIntent(RuntimeEnvironment.getApplication(), "test", null)).setup()
    val home = next(HomeCarouselActivity::class.java)
    val dispatcher = FlipboardManager.instance.networkManager.getClient().dispatcher
    if (fetchesUserInfo) await {
        RequestLogger().loadEntries().any { "flipboard/userInfo" in it.url } || user.pendingState != null ||
            !user.needsUserInfoRefresh(System.currentTimeMillis()) && dispatcher.runningCallsCount() == 0
    }
    val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
    tabs.getChildAt(tabs.childCount - 1).performClick()
    await { dispatcher.runningCallsCount() == 0 }
    return home
}

/** Signed in as [realName]: home -> profile tab -> the name in the header -> the account settings. */
fun openAccountSettings(realName: String, home: HomeCarouselActivity = openProfileTab()): FLPreferenceActivity {
    tapRow(home.window.decorView, realName)
    return next(FLPreferenceActivity::class.java)
}

/** Taps the row (a preference, a sheet or list item) that shows [text], once it is shown: the nearest view around it that takes clicks. */
fun tapRow(root: View, text: String) {
    var row: View? = null
    await { row = views(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }; row != null }
    var v: View? = row
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    tap(v!!)
}
