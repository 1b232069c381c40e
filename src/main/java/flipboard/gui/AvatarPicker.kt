/*
 * Lets the user set a profile avatar: tapping the image or the optional subtitle opens a dialog
 * offering camera, gallery or, when avatarUrl is non-null, removal. A camera or gallery result URI
 * is loaded at 256 by 256, rotated by its EXIF orientation, compressed to JPEG and uploaded. The
 * URL the server returns becomes avatarUrl and is shown in imageView. onChooseComplete runs after
 * removal, after the dialog is cancelled, or after a successful upload.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import functions.ErrorConsumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import app.prefs.ViewUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import text.ColorUtils
import text.observeOnMain
import text.subscribeInBackground
import text.subscribeOnIo
import observers.EmptyConsumer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import ads2.DialogBuilders
import java.io.ByteArrayOutputStream

class AvatarPicker(private val activity: FlipboardActivity, private val imageView: ImageView, private val subtitleView: TextView? = null, private val onChooseComplete: () -> Unit = { }) {
    // Holds the last URL passed to updateAvatar; removeAvatar sets it to an empty string rather
    // than null.
    var avatarUrl: String? = null
        private set

    init {

        // Starts from the profile image of the "flipboard" account; with no such account the URL
        // is null and the add-photo drawable shows.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        this.updateAvatar(account?.profileImageUrl)
        this.imageView.setOnClickListener { this.onAvatarClicked() }
        this.subtitleView?.setOnClickListener { this.onSubtitleClicked() }
    }

    // The empty string counts as blank in updateAvatar, so the add-photo drawable replaces the old
    // image before completion is reported.
    private fun removeAvatar() {
        this.updateAvatar("")
        this.onChooseComplete()
    }

    // createBitmap sizes the result to the rotated bounds, so a 90 or 270 degree turn swaps width
    // and height, for example 256x192 becomes 192x256.
    private fun rotateBitmap(bitmap: Bitmap, rotation: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(rotation)
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        return result
    }

    // Null or blank shows the add-photo drawable; any other URL loads with that same drawable as
    // placeholder.
    private fun updateAvatar(imageUrl: String?) {
        this.avatarUrl = imageUrl
        if (imageUrl == null || imageUrl.isBlank()) {
            this.imageView.setImageResource(R.drawable.ic_add_a_photo_circle)
        } else {
            val imageLoader = ImageLoader.create(this.activity)
            val imageRequest = imageLoader.placeholder(R.drawable.ic_add_a_photo_circle).load(imageUrl)
            imageRequest.into(this.imageView)
        }
    }

    // Options appear in the order added; the remove entry is added only when avatarUrl is
    // non-null.
    private fun showSourceChooser() {
        val options = mutableListOf<MenuOption>()
        options.add(MenuOption(R.string.take_photo, R.drawable.ic_camera_filled, this::launchCamera))
        options.add(MenuOption(R.string.choose_existing_photo, R.drawable.ic_photo_library, this::launchGallery))
        this.avatarUrl?.let {
            options.add(MenuOption(R.string.remove_photo, R.drawable.ic_cancel, this::removeAvatar))
        }
        val sourceAdapter = OptionsAdapter(options)
        // which is the tapped row's position, so getItem maps it straight to that option's action.
        DialogBuilders.withTitle(MaterialAlertDialogBuilder(this.activity), R.string.compose_screen_pick_source).setAdapter(sourceAdapter) { sourceDialog, which -> sourceAdapter.getItem(which).optionAction() }.setOnCancelListener { this.onChooseComplete() }.show()
    }

    private fun launchCamera() {
        // The file is named by the current time in milliseconds; if it cannot be created, nothing
        // is launched.
        val imageFile = ColorUtils.createFile(activity, "avatar_images", "${System.currentTimeMillis()}.jpg")
        if (imageFile != null) {
            // Wraps the file in a content URI from the app's FileProvider so another app can write
            // the photo into it.
            val imageUri = FileProvider.getUriForFile(this.activity, this.activity.getString(R.string.share_file_provider_authorities), imageFile)
            val intent = Intent("android.media.action.IMAGE_CAPTURE")
            intent.putExtra("output", imageUri)
            // Each app that can handle the capture intent gets read and write access to the URI;
            // the result callback revokes these grants.
            this.activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).map { it.activityInfo.packageName }.forEach { pkg ->
                this.activity.grantUriPermission(pkg, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The revoke runs on every result, cancelled or not. On RESULT_OK the photo is read
            // back from imageUri, because the camera writes to the output extra instead of
            // returning it in data.
            activity.startActivityForResultWithListener(intent, 123) { requestCode, resultCode, data ->
                this.activity.revokeUriPermission(imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (resultCode == Activity.RESULT_OK) {
                    this.uploadAvatar(imageUri)
                }
            }
        }
    }

    private fun launchGallery() {
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The picked content's URI comes back in data.data; a null intent gives a null URI, which
        // uploadAvatar ignores.
        activity.startActivityForResultWithListener(intent, 124) { requestCode, resultCode, data ->
            if (resultCode == Activity.RESULT_OK) {
                this.uploadAvatar(data?.data)
            }
        }
    }

    // Null or blank URIs are ignored. The progress dialog is shown from the background callback
    // through runOnUiThread, and every later path dismisses it.
    private fun uploadAvatar(imageUri: Uri?) {
        if (imageUri != null && !imageUri.toString().isBlank()) {
            ImageLoader.create(activity).load(imageUri.toString()).resize(256, 256).subscribeInBackground()
                    .doOnNext {
                        var bitmap = it
                        FlipboardManager.instance.runOnUiThread {
                            activity.createProgressBuilder().show()
                        }

                        // If the stream cannot be opened, exifInterface is null, so rotation is
                        // null and no branch of the when matches.
                        val exifInterface = this.activity.contentResolver.openInputStream(imageUri)?.use(::ExifInterface)

                        // A missing tag reads as 0, and any value other than 3, 6 or 8 leaves the
                        // bitmap as loaded.
                        val rotation = exifInterface
                                ?.getAttributeInt("Orientation", 0)

                        // EXIF orientation values: 3 = 180°, 8 = 270°, 6 = 90°
                        when (rotation) {
                            3 -> {
                                bitmap = this.rotateBitmap(bitmap, 180f)
                            }
                            8 -> {
                                bitmap = this.rotateBitmap(bitmap, 270f)
                            }
                            6 -> {
                                bitmap = this.rotateBitmap(bitmap, 90f)
                            }
                        }

                        // Compresses at quality 85 into memory; the bytes become a request body
                        // with the image/jpeg media type.
                        val outputStream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, AVATAR_COMPRESSION_QUALITY, outputStream)
                        val avatarImageByteArray = outputStream.toByteArray()
                        // The upload runs on the IO scheduler and is observed on the main thread,
                        // so both handlers may touch views directly.
                        FlipboardManager.instance.configProvider.apiService
                                .uploadAvatarImage(avatarImageByteArray.toRequestBody(AVATAR_MEDIA_TYPE))
                                .subscribeOnIo()
                                .observeOnMain()
                                .doOnNext(this.UploadSuccessHandler())
                                .doOnError(this.UploadErrorHandler())
                                .subscribe(EmptyConsumer())
                    }
                    .doOnError {
                        // Load or processing failures dismiss the progress dialog and show the
                        // bad-image error; upload failures go to UploadErrorHandler instead.
                        FlipboardManager.instance.postOnUiThread {
                            activity.dismissProgressDialog()
                            ViewUtils.showError(this.activity, R.string.upload_bad_image)
                        }
                    }
                    .subscribe(EmptyConsumer())
        }
    }

    private fun onAvatarClicked() {
        this.showSourceChooser()
    }

    private fun onSubtitleClicked() {
        this.showSourceChooser()
    }

    // Only dismisses the progress dialog: no error text is shown and onChooseComplete is not
    // called.
    private inner class UploadErrorHandler : ErrorConsumer<Throwable> {
        override fun accept(it: Throwable) {
            activity.dismissProgressDialog()
        }
    }

    private inner class UploadSuccessHandler : ErrorConsumer<FlapObjectResult<String>> {
        override fun accept(result: FlapObjectResult<String>) {
            // result.result is the URL returned by the upload; it is shown before the dialog
            // closes and completion is reported.
            this@AvatarPicker.updateAvatar(result.result)
            this@AvatarPicker.activity.dismissProgressDialog()
            this@AvatarPicker.onChooseComplete()
        }
    }

    // Positions index the options list directly and also serve as item IDs.
    private class OptionsAdapter(val options: List<MenuOption>) : BaseAdapter() {
        override fun getItem(position: Int) = options[position]

        override fun getCount() = this.options.size

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when given; the icon and text are set on every bind, so a
            // recycled row never keeps another option's content.
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.avatar_chooser_option_row, parent, false)
            val option = options[position]
            view.findViewById<ImageView>(R.id.avatar_chooser_option_row_icon)
                    .setImageResource(option.optionIconResId)
            view.findViewById<TextView>(R.id.avatar_chooser_option_row_text)
                    .setText(option.optionNameResId)
            return view
        }
    }

    companion object {
        private val AVATAR_COMPRESSION_QUALITY = 85
        private val AVATAR_MEDIA_TYPE = "image/jpeg".toMediaType()
    }
}
