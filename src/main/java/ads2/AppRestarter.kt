package ads2

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Base64
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.model.FeedItem
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Small helpers shared across the app: breadcrumbs for crash reports, snackbars, encoded ids for
 * usage events, the app's User-Agent, and a few item and locale checks.
 */
object AppRestarter {

    /** Leaves a breadcrumb in the crash report log. */
    @JvmStatic
    fun log(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    @JvmStatic
    fun trace(message: String) = log(message)

    /** Shows [text] in a snackbar anchored on [view]; [duration] is a Snackbar.LENGTH_* value. */
    @JvmStatic
    fun showSnackbar(view: View, text: CharSequence, duration: Int) {
        Snackbar.make(view, text, duration).show()
    }

    /** Shows the string [messageRes] in a snackbar anchored on [view]; null duration is short. */
    @JvmStatic
    fun showSnackbar(view: View, context: Context, @StringRes messageRes: Int, duration: Int?) {
        showSnackbar(view, context.getString(messageRes), duration ?: Snackbar.LENGTH_SHORT)
    }

    @JvmStatic
    fun showSnackbarWithRes(view: View, context: Context, @StringRes messageRes: Int, duration: Int?) = showSnackbar(view, context, messageRes, duration)

    @JvmStatic
    fun showFeedbackMessage(view: View, context: Context, @StringRes messageRes: Int, duration: Int?) = showSnackbar(view, context, messageRes, duration)

    @JvmStatic
    fun showFeedbackSnackbar(view: View, context: Context, @StringRes messageRes: Int, duration: Int?) = showSnackbar(view, context, messageRes, duration)

    @JvmStatic
    fun showMessage(view: View, context: Context, @StringRes messageRes: Int, duration: Int?) = showSnackbar(view, context, messageRes, duration)

    /** The value in Base64 (no line breaks), the form usage events carry ids in; null stays null. */
    @JvmStatic
    fun encode(value: String?): String? = value?.let { Base64.encodeToString(it.toByteArray(Charsets.UTF_8), Base64.NO_WRAP) }

    @JvmStatic
    fun encodeMagazineId(remoteId: String?): String? = encode(remoteId)

    @JvmStatic
    fun formatRemoteId(remoteId: String?): String? = encode(remoteId)

    @JvmStatic
    fun magazineUrl(remoteId: String?): String? = encode(remoteId)

    @JvmStatic
    fun formatFlipboardAndroidUserAgent(userAgent: String): String = ads2.formatFlipboardAndroidUserAgent(userAgent)

    @JvmStatic
    fun formatUserAgent(userAgent: String): String = formatFlipboardAndroidUserAgent(userAgent)

    /** RTL for items in a right-to-left language, else LTR; no language counts as LTR. */
    @JvmStatic
    fun getLayoutDirection(language: String?): Int {
        if (language.isNullOrBlank()) {
            return View.LAYOUT_DIRECTION_LTR
        }
        return TextUtils.getLayoutDirectionFromLocale(Locale(language))
    }

    /** The id to remove [item] from [section] with: the id of its flip, or null when it has none. */
    @JvmStatic
    fun getRemovableItemId(section: Section, item: FeedItem): String? = item.flipboardSocialId

    /** Writes [bitmap] into [file] as a JPEG. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
    }

    /** Whether one of the content guide's editions is for the device's own locale. */
    @JvmStatic
    fun hasOwnLocale(): Boolean {
        val locale = Locale.getDefault().toString()
        return ContentGuideManager.editions.any { it.locale.equals(locale, ignoreCase = true) }
    }
}

/** The WebView's User-Agent with the app's name and version added. */
fun formatFlipboardAndroidUserAgent(userAgent: String): String = "$userAgent Flipboard/${FlipboardManager.instance.userAgent}"
