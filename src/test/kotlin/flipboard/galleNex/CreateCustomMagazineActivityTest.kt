package flipboard.galleNex

import android.app.Activity
import android.view.View
import android.widget.EditText
import ads.reporting.galleNex
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.next
import testing.signInAs
import testing.signOut

/** A.md G1: the profile's new-magazine sheet asks for a name, then creates the magazine at the server and hands it back. */
@RunWith(RobolectricTestRunner::class)
class CreateCustomMagazineActivityTest {
    private val store = StandIn.server.store

    @After
    fun undo() {
        synchronized(store) { store.magazines.values.removeAll { it.title == "Harbour Life" } }
        signOut()
    }

    @Test
    fun nameThenCreateAMagazine() {
        signInAs("kim@example.com", "password3")
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        galleNex(host, false, "profile")
        val sheet = next(CreateCustomMagazineActivity::class.java)
        val create = sheet.findViewById<View>(R.id.create_magazine_button)
        create.performClick()
        assertEquals(sheet.getString(R.string.name_your_magazine_error), sheet.findViewById<TextInputLayout>(R.id.create_magazine_title_input_layout).error)

        sheet.findViewById<EditText>(R.id.create_magazine_title_input).setText("Harbour Life")
        sheet.findViewById<EditText>(R.id.create_magazine_description_input).setText("  Boats and the people on them. ")
        create.performClick()
        await { shadowOf(sheet).resultCode == Activity.RESULT_OK }
        val magazine = synchronized(store) { store.magazines.values.single { it.title == "Harbour Life" } }
        assertEquals(1003L, magazine.ownerUid)
        assertEquals("Boats and the people on them.", magazine.description)
        assertEquals("auth/" + magazine.remoteid, shadowOf(sheet).resultIntent.getStringExtra("magazine_id"))
        assertTrue(FlipboardManager.instance.user.magazines.any { it.magazineTarget == magazine.target })
    }
}
