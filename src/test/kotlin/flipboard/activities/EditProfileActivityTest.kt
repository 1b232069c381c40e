package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.User
import testing.StandIn
import testing.await
import testing.next
import testing.openAccountSettings
import testing.openProfileTab
import testing.signInAsNewAccount
import testing.tap
import testing.tapRow
import testing.views
import java.io.File

/**
 * A.md A5 (edit profile from the account settings), B.md B4 (a new profile photo from the gallery, then none) and
 * D.md S11 (making the account private asks first).
 */
@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    @After
    fun signOut() = FlipboardManager.instance.resetUserByFlap()

    /** Signed in: home -> profile tab -> the name in the header -> account settings -> Edit profile. */
    private fun openEditProfile(user: User, home: HomeCarouselActivity = openProfileTab()): EditProfileActivity {
        val settings = openAccountSettings(user.realName, home)
        tapRow(settings.window.decorView, app.getString(R.string.edit_profile))
        return next(EditProfileActivity::class.java)
    }

    private fun serverUser(user: User) = synchronized(store) { store.user(user.uid)!! }

    @Test
    fun editProfileSavesNameAndBio() {
        val user = signInAsNewAccount("Ada Reader")
        // A refresh that the sign-in started brings the accounts as the server had them then: it ends first.
        await { FlipboardManager.instance.user.sections.none { it.isUpdating } }
        val home = openProfileTab()
        val edit = openEditProfile(user, home)
        val name = edit.findViewById<EditText>(R.id.edit_profile_name_edit_text)
        val save = edit.findViewById<View>(R.id.edit_profile_save_button)
        assertEquals("Ada Reader", name.text.toString())
        // An empty name is required, and Save is off
        name.setText("")
        assertEquals(app.getString(R.string.fl_account_reason_required), edit.findViewById<TextInputLayout>(R.id.edit_profile_name_text_input).error)
        assertFalse(save.isEnabled)
        name.setText("Ada Lovelace")
        edit.findViewById<EditText>(R.id.edit_profile_bio_edit_text).setText("Counts engines.")
        tap(save)
        await { edit.isFinishing }
        assertEquals("Ada Lovelace", serverUser(user).realName)
        assertEquals("Counts engines.", serverUser(user).description)
        assertEquals("Ada Lovelace", FlipboardManager.instance.user.getAccount("flipboard")!!.name)
        // The open profile tab shows them
        await { views(home.window.decorView).any { it.id == R.id.profile_header_name && it.isShown && (it as TextView).text == "Ada Lovelace" } }
        assertTrue(views(home.window.decorView).any { it.id == R.id.profile_header_bio && (it as TextView).text == "Counts engines." })
    }

    private fun pick(edit: EditProfileActivity, option: Int) {
        tap(edit.findViewById(R.id.edit_profile_avatar))
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        val list = chooser.listView as ListView
        val row = (0 until list.count).first { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.avatar_chooser_option_row_text).text == app.getString(option) }
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
    }

    @Test
    fun profilePhotoFromTheGalleryThenRemoved() {
        val user = signInAsNewAccount("Bea Photo")
        val edit = openEditProfile(user)
        pick(edit, R.string.choose_existing_photo)
        val chooser = ShadowDialog.getLatestDialog()
        val gallery = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        // The gallery answers with a picture; it is uploaded and becomes the avatar that Save sends
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        await { synchronized(store) { store.uploads.isNotEmpty() } }
        val save = edit.findViewById<View>(R.id.edit_profile_save_button)
        // The upload's progress dialog, shown after the chooser, closes once the app holds the uploaded picture
        await { ShadowDialog.getLatestDialog().let { it !== chooser && !it.isShowing } && edit.findViewById<EditText>(R.id.edit_profile_name_edit_text).text.isNotEmpty() && save.isEnabled }
        tap(save)
        await { serverUser(user).image?.contains("/upload/avatar-") == true }

        // Removing it: the chooser now offers Remove, and Save clears the avatar
        val again = openEditProfile(user)
        pick(again, R.string.remove_photo)
        again.findViewById<EditText>(R.id.edit_profile_bio_edit_text).setText("No photo.")
        tap(again.findViewById(R.id.edit_profile_save_button))
        await { serverUser(user).image.isNullOrEmpty() }
    }

    @Test
    fun makingTheAccountPrivateAsksFirst() {
        val user = signInAsNewAccount("Cy Private")
        val edit = openEditProfile(user)
        val private = edit.findViewById<CompoundButton>(R.id.edit_profile_toggle_private)
        // Cancelled: the switch goes back, nothing changes
        private.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        await { !private.isChecked }
        assertFalse(serverUser(user).privateProfile)
        // Confirmed: the server and the app's user are private
        private.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { FlipboardManager.instance.user.privateProfile }
        assertTrue(serverUser(user).privateProfile)
    }
}
