package app.gallenex

import android.app.Activity
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.FlipboardActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import social.FeedActionTracker
import testing.StandIn
import testing.await
import testing.enabled
import testing.icons
import testing.item
import testing.loadedSection
import testing.next
import testing.signInAs
import testing.signOut
import testing.tap
import testing.type

/** C.md J9: "Create new magazine" in the flip picker opens the magazine form; publishing creates it at the server and flips into it. */
@RunWith(RobolectricTestRunner::class)
class GalleNexPresenterTest {
    private val store = StandIn.server.store

    @After
    fun undo() {
        synchronized(store) { store.magazines.values.removeAll { it.title == "Night Trains" } }
        signOut()
    }

    @Test
    fun createAMagazineFromTheFlipPicker() {
        signInAs("sam@example.com", "password2")
        val section = loadedSection("sstream/news")
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        FeedActionTracker.flipItem(host, section, section.item("news-2"), "feed", false)
        val picker = next(ComposeBridgeActivity::class.java)
        tap(picker.window.decorView, "Create new magazine")
        val form = next(ComposeBridgeActivity::class.java)
        val root = form.window.decorView
        // No name yet: nothing to publish
        await { icons(root).size >= 2 }
        assertFalse(icons(root)[1].enabled())
        type(root, "Night Trains")
        await { icons(root)[1].enabled() }
        tap(icons(root)[1])
        await { form.isFinishing }
        val magazine = synchronized(store) { store.magazines.values.single { it.title == "Night Trains" } }
        assertEquals(1002L, magazine.ownerUid)
        val result = shadowOf(form).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        assertEquals("auth/" + magazine.remoteid, result.getStringExtra("magazine_id"))

        // Back in the picker, the item goes into the new magazine.
        shadowOf(picker).receiveResult(form.intent, Activity.RESULT_OK, result)
        await { synchronized(store) { magazine.itemIds.isNotEmpty() } }
        await { picker.isFinishing }
    }
}
