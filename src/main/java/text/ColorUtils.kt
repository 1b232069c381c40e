package text

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Pair
import android.util.TypedValue
import android.view.View
import android.webkit.WebSettings
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

/** Colours, screen sizes and units, threads, intents and views: small Android helpers. */
object ColorUtils {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** The metrics of the whole screen. */
    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun screenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun getScreenWidth(): Int = screenWidth()

    @JvmStatic
    fun getScreenHeight(): Int = screenHeight()

    @JvmStatic
    fun dpToPx(dp: Float): Int = Math.round(dp * displayMetrics.density)

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = Math.round(dp * context.resources.displayMetrics.density)

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun dpToPxValue(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun dpToPxValue(dp: Float, context: Context): Int = dpToPx(dp, context)

    @JvmStatic
    fun toPixels(dp: Float, context: Context): Int = dpToPx(dp, context)

    /** [dp] in pixels, at most [maxPx]: a vertical inset or height cannot exceed the room it is laid out in. */
    @JvmStatic
    fun insetToPx(dp: Float, maxPx: Int): Int = Math.min(dpToPx(dp), maxPx)

    /** The factor that shrinks a [width] x [height] px image to fit the screen; never above 1. */
    @JvmStatic
    fun aspectScale(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) return 1f
        return minOf(1f, screenWidth().toFloat() / width, screenHeight().toFloat() / height)
    }

    /** A scaled image width in whole pixels, at most the screen width. */
    @JvmStatic
    fun scaledWidth(width: Float): Int = Math.min(Math.round(width), screenWidth())

    /** A scaled image height in whole pixels, at most [maxPx]. */
    @JvmStatic
    fun scaledHeight(height: Float, maxPx: Int): Int = Math.min(Math.round(height), maxPx)

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = Math.round(px / context.resources.displayMetrics.density)

    /** A dimension already in pixels, as a whole number. */
    @JvmStatic
    fun dimenToInt(dimension: Float, context: Context): Int = dimension.toInt()

    /** The colour [ratio] of the way from [from] to [to], channel by channel. */
    @JvmStatic
    fun blendColors(from: Int, to: Int, ratio: Float): Int {
        val inverse = 1f - ratio
        return Color.argb(
            (Color.alpha(from) * inverse + Color.alpha(to) * ratio).toInt(),
            (Color.red(from) * inverse + Color.red(to) * ratio).toInt(),
            (Color.green(from) * inverse + Color.green(to) * ratio).toInt(),
            (Color.blue(from) * inverse + Color.blue(to) * ratio).toInt()
        )
    }

    /** [foreground] (which may be translucent) laid over [background]. */
    @JvmStatic
    fun blend(foreground: Int, background: Int): Int =
        androidx.core.graphics.ColorUtils.compositeColors(foreground, background)

    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** The colour that the theme gives [attr]. */
    @JvmStatic
    fun getAttrColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    @JvmStatic
    fun applyColorFilter(view: ImageView, color: Int) {
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    @JvmStatic
    fun isNightMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Runs [block] now when on the main thread, otherwise posts it there. */
    @JvmStatic
    fun runOnMainThread(block: () -> Unit) {
        if (isMainThread()) block() else mainHandler.post { block() }
    }

    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        runOnMainThread { runnable.run() }
    }

    /** Throws when called on the main thread: [from] names the caller. */
    @JvmStatic
    fun checkThread(from: String) {
        if (isMainThread()) throw IllegalStateException("$from called on the main thread")
    }

    /** The system's web user agent, or null with the reason it could not be had. */
    @JvmStatic
    fun getUserAgent(context: Context): Pair<String?, Exception?> = try {
        Pair(WebSettings.getDefaultUserAgent(context), null)
    } catch (e: Exception) {
        Pair(null, e)
    }

    @JvmStatic
    fun getUserAgentInfo(context: Context): Pair<String?, Exception?> = getUserAgent(context)

    @JvmStatic
    fun getUserAgentParts(context: Context): Pair<String?, Exception?> = getUserAgent(context)

    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.resolveActivity(intent, 0) != null

    @JvmStatic
    fun canResolve(context: Context, intent: Intent): Boolean = canResolveIntent(context, intent)

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean = canResolveIntent(context, intent)

    /** Opens [uri] in whatever app views it. */
    @JvmStatic
    fun openUri(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JvmStatic
    fun launchUri(context: Context, uri: Uri) = openUri(context, uri)

    /** The activity that [context] is or wraps, or null. */
    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /** The nearest parent of [view] that is a [type], or null. */
    @JvmStatic
    fun <T> findAncestor(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent)
            parent = parent.parent
        }
        return null
    }

    /** Whether [view] and all its parents are shown. */
    @JvmStatic
    fun isVisible(view: View): Boolean = view.isShown

    /** A new empty file [name] in the folder [folder] of the app's cache, or null if it cannot be made. */
    @JvmStatic
    fun createFile(context: Context, folder: String, name: String): File? {
        val dir = File(context.cacheDir, folder)
        if (!dir.exists() && !dir.mkdirs()) return null
        val file = File(dir, name)
        return try {
            if (file.exists() || file.createNewFile()) file else null
        } catch (e: IOException) {
            null
        }
    }

    @JvmStatic
    fun prefixed(prefix: String, value: String?): String = prefix + value

    /** Smooth edges and glyphs for what [paint] draws. */
    @JvmStatic
    fun applyPaintStyle(paint: android.graphics.Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
    }

    /** The app or site that opened [activity], when Android tells it. */
    @JvmStatic
    fun getSource(activity: android.app.Activity): String? = activity.referrer?.host

    /**
     * A chooser titled [title] among the apps that view [url], leaving out those whose package is
     * in [blacklist]; null when no other app is left.
     */
    @JvmStatic
    fun createChooserIntent(context: Context, url: String, title: String, blacklist: List<String>): Intent? {
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val targets = context.packageManager.queryIntentActivities(viewIntent, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it !in blacklist }
            .map { Intent(viewIntent).setPackage(it) }
        if (targets.isEmpty()) return null
        return Intent.createChooser(targets.first(), title)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.drop(1).toTypedArray())
    }
}

fun Context.dpToPx(dp: Float): Int = ColorUtils.dpToPx(dp, this)
