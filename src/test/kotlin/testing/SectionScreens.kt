package testing

import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts the app from its launcher with [sectionId] to open: the home opens, then the section screen on top of it. */
fun openSectionFromLauncher(sectionId: String): SectionActivity {
    FlipboardManager.instance.markFirstLaunchDone()
    Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createLaunchIntent(RuntimeEnvironment.getApplication(), "test", sectionId)).setup()
    next(HomeCarouselActivity::class.java)
    return next(SectionActivity::class.java)
}

/** Back to an anonymous user, as after the server asked the app to reset its user; the ad identity the reader's ad requests got goes too. */
fun signOut() {
    FlipboardManager.instance.resetUserByFlap()
    AppPreferences.userPrefs.edit().remove("selmemex_envelope_id").remove("selmemex_last_email_used").commit()
}

/** The Compose semantics nodes (merged) of the Compose views under [root]. */
fun composeNodes(root: View): List<SemanticsNode> {
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    return views(root).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
}
