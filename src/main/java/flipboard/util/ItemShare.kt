package flipboard.util

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import observers.EmptyConsumer

/**
 * Saves an item's image to the device's pictures.
 */
object ItemShare {
    private val log = Logger.create("ItemShare")

    /**
     * The largest available image of the item is downloaded and stored as a JPEG under the
     * pictures folder. Items without an image are left alone.
     */
    @JvmStatic
    fun saveImageToDevice(activity: FlipboardActivity, item: FeedItem, section: Section?) {
        val image = item.availableImage ?: return
        if (!image.hasValidUrl()) {
            return
        }
        ImageLoader.create(activity).load(image).fetchBitmap()
            .observeOn(Schedulers.io())
            .map { bitmap -> storeBitmap(activity, bitmap, item.id) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : EmptyConsumer<Boolean>() {
                override fun onError(e: Throwable) {
                    log.warning("saving the image of %s failed: %s", item.id, e)
                }
            })
    }

    @JvmStatic
    fun saveImage(activity: FlipboardActivity, item: FeedItem, section: Section?) = saveImageToDevice(activity, item, section)

    @JvmStatic
    fun share(activity: FlipboardActivity, item: FeedItem, section: Section?) = saveImageToDevice(activity, item, section)

    private fun storeBitmap(activity: FlipboardActivity, bitmap: Bitmap, itemId: String?): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "flipboard_${itemId ?: System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = activity.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        val saved = try {
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } ?: false
        } catch (e: Throwable) {
            resolver.delete(uri, null, null)
            throw e
        }
        if (!saved) {
            resolver.delete(uri, null, null)
        }
        return saved
    }
}
