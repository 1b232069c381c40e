package app.prefs

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Parcelable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.BundleCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.widget.ImageViewCompat
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import text.ColorUtils
import java.util.Locale

/**
 * View helpers the screens share: colours and drawables from resources and the theme, text that
 * hides its view when empty, tints, toasts, the soft keyboard and intent extras.
 */
object ViewUtils {

    private const val EXTRA_SECTION_ID = "extra_section_id"
    private const val EXTRA_CURRENT_ITEM = "extra_current_item"
    private const val EXTRA_NAV_FROM = "extra_nav_from"

    // Colours

    @JvmStatic
    fun getColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    @JvmStatic
    fun getColorCompat(context: Context, @ColorRes colorRes: Int): Int = getColor(context, colorRes)

    @JvmName("getColorCompatExt")
    fun Context.getColorCompat(@ColorRes colorRes: Int): Int = getColor(this, colorRes)

    fun Context.getColorCompatFromAttribute(@AttrRes attr: Int): Int = getThemeColor(this, attr)

    @JvmStatic
    fun getColorFromRes(context: Context, @ColorRes colorRes: Int): Int = getColor(context, colorRes)

    @JvmStatic
    fun getColorResource(context: Context, @ColorRes colorRes: Int): Int = getColor(context, colorRes)

    @JvmStatic
    fun contextColor(context: Context, @ColorRes colorRes: Int): Int = getColor(context, colorRes)

    /** The colour that the context's theme gives [attr]. */
    @JvmStatic
    fun getThemeColor(context: Context, @AttrRes attr: Int): Int = ColorUtils.getAttrColor(context, attr)

    @JvmStatic
    fun getAttrColor(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    @JvmStatic
    fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    fun getColorFromThemeAttr(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    @JvmStatic
    fun getColorAttr(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    @JvmStatic
    fun themeColor(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    @JvmStatic
    fun resolveColor(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    @JvmStatic
    fun resolveAttrColor(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    @JvmStatic
    fun resolveAttributeColor(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    @JvmStatic
    fun resolveColorAttr(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    @JvmName("resolveColorAttrOf")
    fun Context.resolveColorAttr(@AttrRes attr: Int): Int = getThemeColor(this, attr)

    /**
     * The value of resource [id] in pixels when it is a dimension; any other resource (every
     * caller passes a colour) gives its colour.
     */
    @JvmStatic
    fun dimen(context: Context, id: Int): Int {
        val value = TypedValue()
        context.resources.getValue(id, value, true)
        return if (value.type == TypedValue.TYPE_DIMENSION) {
            context.resources.getDimensionPixelSize(id)
        } else {
            ContextCompat.getColor(context, id)
        }
    }

    // Theme

    @JvmStatic
    fun isDarkMode(context: Context): Boolean = ColorUtils.isNightMode(context)

    @JvmStatic
    fun isDarkTheme(context: Context): Boolean = isDarkMode(context)

    @JvmStatic
    fun isInDarkTheme(context: Context): Boolean = isDarkMode(context)

    @JvmStatic
    fun isNightMode(context: Context): Boolean = isDarkMode(context)

    // Drawables

    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes drawableRes: Int): Drawable =
        requireNotNull(AppCompatResources.getDrawable(context, drawableRes)) { "No drawable $drawableRes" }

    @JvmStatic
    fun getDrawableCompat(context: Context, @DrawableRes drawableRes: Int): Drawable = getDrawable(context, drawableRes)

    @JvmStatic
    fun drawableFor(context: Context, @DrawableRes drawableRes: Int): Drawable = getDrawable(context, drawableRes)

    /** Tints [drawable] (a mutated copy when it is shared) with [color] and returns it. */
    @JvmStatic
    fun <D : Drawable?> tint(drawable: D, color: Int): D {
        drawable?.mutate()?.let { DrawableCompat.setTint(it, color) }
        return drawable
    }

    @JvmStatic
    fun <D : Drawable?> tintDrawable(drawable: D, color: Int): D = tint(drawable, color)

    @JvmStatic
    fun <D : Drawable?> setTintCompat(drawable: D, color: Int): D = tint(drawable, color)

    @JvmStatic
    fun <D : Drawable?> applyTint(drawable: D, color: Int): D = tint(drawable, color)

    @JvmStatic
    fun <D : Drawable?> setTint(drawable: D, color: Int): D = tint(drawable, color)

    /** Tints the image of [view]; a null [color] takes the tint off. */
    @JvmStatic
    fun setImageTint(view: ImageView, color: Int?) {
        ImageViewCompat.setImageTintList(view, color?.let { ColorStateList.valueOf(it) })
    }

    @JvmStatic
    fun setTint(view: ImageView, color: Int?) = setImageTint(view, color)

    /** Lays [color] over [drawable] with [mode]. */
    @JvmStatic
    fun applyBlend(drawable: Drawable?, color: Int, mode: BlendModeCompat) {
        drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, mode)
    }

    /** Shows [drawable] in [view], or hides the view when there is none. */
    @JvmStatic
    fun setOptionalDrawable(view: ImageView, drawable: Drawable?) {
        view.setImageDrawable(drawable)
        view.visibility = if (drawable != null) View.VISIBLE else View.GONE
    }

    // Text

    @JvmStatic
    fun setText(view: TextView?, text: CharSequence?) {
        view?.text = text
    }

    @JvmStatic
    fun bindText(view: TextView?, text: CharSequence?) = setText(view, text)

    @JvmStatic
    fun applyText(view: TextView?, text: CharSequence?) = setText(view, text)

    @JvmName("applyTextExt")
    fun TextView.applyText(text: CharSequence?) = setText(this, text)

    @JvmStatic
    fun updateText(view: TextView?, text: CharSequence?) = setText(view, text)

    /** Shows [text] in [view], or takes the view out of the layout when the text is empty. */
    @JvmStatic
    fun setTextOrGone(view: TextView?, text: CharSequence?) {
        view ?: return
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    @JvmStatic
    fun setTextOrHide(view: TextView?, text: CharSequence?) = setTextOrGone(view, text)

    @JvmName("setTextOrHideOn")
    fun TextView?.setTextOrHide(text: CharSequence?) = setTextOrGone(this, text)

    @JvmStatic
    fun setOptionalText(view: TextView?, text: CharSequence?) = setTextOrGone(view, text)

    @JvmStatic
    fun setTextAndVisibility(view: TextView?, text: CharSequence?) = setTextOrGone(view, text)

    /** The plural [pluralRes] for [count] with [format] giving the number, or null without a count. */
    @JvmStatic
    fun formatPlural(resources: Resources, @PluralsRes pluralRes: Int, count: Int?, format: (Int) -> String): String? =
        count?.let { resources.getQuantityString(pluralRes, it, format(it)) }

    @JvmStatic
    fun getLocale(configuration: Configuration): Locale =
        ConfigurationCompat.getLocales(configuration)[0] ?: Locale.getDefault()

    @JvmStatic
    fun localeString(configuration: Configuration): String = getLocale(configuration).toString()

    /** The parcelable list stored under [key], read the same way on every API level. */
    inline fun <reified T : Parcelable> getParcelableArrayListCompat(bundle: Bundle, key: String): ArrayList<T>? =
        BundleCompat.getParcelableArrayList(bundle, key, T::class.java)

    // Messages

    @JvmStatic
    fun showToast(context: Context, message: CharSequence) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context, @StringRes messageRes: Int) = showToast(context, context.getString(messageRes))

    @JvmStatic
    fun showToastLong(context: Context, message: CharSequence) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showMessage(context: Context, message: CharSequence) = showToast(context, message)

    @JvmStatic
    fun showMessage(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    @JvmStatic
    fun showError(context: Context, message: CharSequence) = showToast(context, message)

    @JvmStatic
    fun showError(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    @JvmStatic
    fun showErrorToast(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    @JvmStatic
    fun showActivityToast(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    @JvmStatic
    fun toast_shortish(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    /** Puts [text] on the clipboard and tells the user with [message] when one is given. */
    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?, message: CharSequence? = null) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        if (message != null) showToast(context, message)
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?, @StringRes messageRes: Int) =
        copyToClipboard(context, text, context.getString(messageRes))

    // Keyboard

    @JvmStatic
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun hideSoftKeyboard(view: View) = hideKeyboard(view)

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) {
        (activity.currentFocus ?: activity.window.decorView).let { hideKeyboard(it) }
    }

    @JvmStatic
    fun showKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Focuses [view] and opens the keyboard for it once it is laid out. */
    @JvmStatic
    fun focusAndShowKeyboard(view: View) {
        view.requestFocus()
        view.post { showKeyboard(view) }
    }

    // Animation

    /** Fades [view] in when animations are on; otherwise it is simply shown. */
    @JvmStatic
    fun maybeAnimate(view: View) {
        if (android.animation.ValueAnimator.areAnimatorsEnabled()) {
            view.alpha = 0f
            view.animate().alpha(1f).start()
        } else {
            view.alpha = 1f
        }
    }

    /** Cross-fades to the next screen of [activity]. */
    @JvmStatic
    fun finishTransition(activity: Activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // App

    /** Whether the app came with the system image. */
    @JvmStatic
    fun isBundled(context: Context): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0

    @JvmStatic
    fun isBundle(context: Context): Boolean = isBundled(context)

    // Intent extras

    @JvmStatic
    fun getStringExtra(intent: Intent?, key: String): String? = intent?.getStringExtra(key)

    @JvmStatic
    fun getIntExtra(intent: Intent?, key: String, defaultValue: Int): Int = intent?.getIntExtra(key, defaultValue) ?: defaultValue

    @JvmStatic
    fun getBooleanExtra(intent: Intent?, key: String, defaultValue: Boolean): Boolean =
        intent?.getBooleanExtra(key, defaultValue) ?: defaultValue

    /** As [getBooleanExtra], but extras that cannot be read give [defaultValue]. */
    @JvmStatic
    fun getBooleanExtraSafe(intent: Intent?, key: String, defaultValue: Boolean): Boolean = try {
        getBooleanExtra(intent, key, defaultValue)
    } catch (e: RuntimeException) {
        defaultValue
    }

    @JvmStatic
    fun putSection(intent: Intent, section: Section) {
        intent.putExtra(EXTRA_SECTION_ID, section.remoteId)
    }

    @JvmStatic
    fun putItem(intent: Intent, item: FeedItem) {
        intent.putExtra(EXTRA_CURRENT_ITEM, item.id)
        FeedItemCache.putItemByKey(intent.getStringExtra(EXTRA_SECTION_ID), item)
    }

    @JvmStatic
    fun putNavFrom(intent: Intent, navFrom: String?) {
        intent.putExtra(EXTRA_NAV_FROM, navFrom)
    }

    /** The user's section whose id [putSection] stored, or null. */
    @JvmStatic
    fun sectionOf(intent: Intent): Section? =
        intent.getStringExtra(EXTRA_SECTION_ID)?.let { FlipboardManager.instance.user.getSectionById(it) }

    /**
     * The item of [sectionOf] whose id [putItem] stored, or null; one that is not among the
     * section's items (a notification's referred item) is found in the item cache.
     */
    @JvmStatic
    fun feedItemOf(intent: Intent): FeedItem? = sectionOf(intent)?.let { section ->
        val id = intent.getStringExtra(EXTRA_CURRENT_ITEM) ?: return null
        section.findItemById(id) ?: FeedItemCache.getItem(section.remoteId, id)
    }

    @JvmStatic
    fun navFromOf(intent: Intent): String? = intent.getStringExtra(EXTRA_NAV_FROM)
}

@JvmName("setTextOrHideOnView")
fun TextView?.setTextOrHide(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)

fun setTextOrHide(view: TextView?, text: CharSequence?) = ViewUtils.setTextOrGone(view, text)

fun isLightTheme(context: Context): Boolean = !ViewUtils.isDarkMode(context)
fun TextView?.setOptionalText(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)
fun Context.getThemeAttributeColor(@AttrRes attr: Int): Int = ViewUtils.getThemeColor(this, attr)
fun Context.copyText(text: CharSequence?) = ViewUtils.copyToClipboard(this, text)
fun Context.themeColor(@AttrRes attr: Int): Int = ViewUtils.themeColor(this, attr)
fun Context.getColorFromRes(@ColorRes colorRes: Int): Int = ViewUtils.getColor(this, colorRes)
