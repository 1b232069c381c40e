package flipboard.gui.community

import ads2.SignInManager
import android.view.View
import android.widget.TextView
import app.community.FollowDiscoveryItemView
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.await
import testing.flipTo
import testing.openSection
import testing.views

/**
 * B.md B57: a feed's recommended topics fill the card as far as they fit; a followed topic fades out and the next
 * suggestion takes its row; once no suggestion is left, a followed topic stays.
 */
@RunWith(RobolectricTestRunner::class)
class FollowDiscoveryListViewTest {
    @Test
    fun followedTopicsAreReplacedByTheNextSuggestion() {
        val manager = FlipboardManager.instance
        var signedIn = false
        SignInManager.signIn("sam", "password2", null, false, object : SignInManager.SignInListener {
            override fun onSignInSuccess(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) {}
        })
        await { signedIn && !manager.user.needsFlipboardAccount() }
        try {
            val list = openSection("sstream/weekend").flipTo { it is FollowDiscoveryListView }
            val rows = views(list).filterIsInstance<FollowDiscoveryItemView>().filter { it.visibility == View.VISIBLE }
            fun titles() = rows.map { it.findViewById<TextView>(R.id.follow_discovery_list_item_title).text.toString() }
            assertEquals(listOf("#Gardening", "#Cooking", "#Cycling", "#Birdwatching", "#Chess"), titles())
            for (row in rows.take(4)) {
                row.findViewById<View>(R.id.follow_discovery_list_item_follow_button).findViewById<View>(R.id.follow_button_internal).performClick()
            }
            await { listOf("gardening", "cooking", "cycling", "birdwatching").all { manager.user.getSectionById("sstream/$it").isFollowing } }
            await { titles() == listOf("#Pottery", "#Sailing", "#Knitting", "#Birdwatching", "#Chess") && rows.all { it.alpha == 1f } }
        } finally {
            manager.resetUserByFlap()
        }
    }
}
