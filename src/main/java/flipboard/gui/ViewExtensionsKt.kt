package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ViewUtils
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 <h2>Syntactic Sugar</h2>
 Boring, but significantly reduces boilerplate.
 */


// MARK: - View & Context/Resource Property Delegates (Lazily loaded)
/**
Creates a class property from a "view" to retrieve a dimension when first used. */
fun View.lazyViewDimenPixelSizeFinder(@DimenRes id: Int) = lazy { resources.getDimensionPixelSize(id) }

/** Creates a class property from a "ViewHolder" to retrieve a dimension when first used. */
fun RecyclerView.ViewHolder.lazyHolderDimenPixelSizeFinder(@DimenRes id: Int) = lazy { itemView.resources.getDimensionPixelSize(id) }

/** Creates a class property from a "Context" to retrieve a integer when first used. */
fun Context.lazyContextInteger(@IntegerRes id: Int) = lazy { resources.getInteger(id) }

/** Creates a class property from a "Context" to retrieve a String when first used. */
fun Context.lazyContextString(@StringRes id: Int) = lazy { getString(id) }
@JvmName("lazyContextStringOf")
fun lazyContextString(context: Context, @StringRes id: Int) = context.lazyContextString(id)

/** Creates a class property from a "View" to retrieve a String when first used. */
fun View.lazyViewString(@StringRes id: Int) = lazy { resources.getString(id) }
fun View.bindString(@StringRes id: Int) = lazyViewString(id)


/** Creates a class property from a "View" to retrieve a color when first used. */
fun View.lazyViewColor(@ColorRes id: Int) = lazy { ViewUtils.getColor(context, id) }

/** Sets the margins by start and end, so they follow the layout direction. */
fun ViewGroup.MarginLayoutParams.setRelativeMargins(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
}

// MARK: View Binding via Property Delegate
/** Binds an existing Activity view to a property for convenient access. The view is lazily set on first access. */
public fun <V : View> Activity.bindActivityView(@IdRes id: Int): ReadOnlyProperty<Activity, V> = bindViewWith(id, activityViewFinder())

/** Binds an existing View to a property for convenient access. The view is lazily set on first access. */
public fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> = bindViewWith(id, viewFinder())
@JvmName("bindViewOf")
public fun <V : View> bindView(view: View, @IdRes id: Int): ReadOnlyProperty<View, V> = view.bindView(id)

/** Binds an existing ViewHolder view to a property for convenient access. The view is lazily set on first access. */
public fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = bindHolderView(id)
public fun <V : View> RecyclerView.ViewHolder.bindHolderView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = bindViewWith(id, holderViewFinder())

/** Binds existing ViewHolder views to a property for convenient access. The views are lazily set on first access. */
public fun <V : View> RecyclerView.ViewHolder.bindHolderViews(@IdRes vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> = bindViewsWith(ids, holderViewFinder())

// View builder
private fun Activity.activityViewFinder(): ViewFinder<Activity> = { findViewById(it) }
/**
 * findViewById on a View searches that view and its descendants.
 */
private fun View.viewFinder(): ViewFinder<View> = { findViewById(it) }
/**
 * Searches only within the holder's itemView.
 */
private fun RecyclerView.ViewHolder.holderViewFinder(): ViewFinder<RecyclerView.ViewHolder> = { itemView.findViewById(it) }

// Binding
private fun <T, V : View> bindViewWith(@IdRes id: Int, finder: ViewFinder<T>): ReadOnlyProperty<T, V> =
    LazyImpl<T, V> { it, kp -> finder(it, id) as V? ?: throwViewNotFound(id, kp) }

/**
 * Views come back in the same order as ids. The first missing id throws, naming that id and the
 * property.
 */
private fun <T, V : View> bindViewsWith(@IdRes ids: IntArray, finder: ViewFinder<T>): ReadOnlyProperty<T, List<V>> =
    LazyImpl<T, List<V>> { it, kp -> mutableListOf<V>().apply { for (id in ids) add(finder(it, id) as V? ?: throwViewNotFound(id, kp)) } }


// Helpers
typealias ViewFinder<T> = T.(Int) -> View?

private fun throwViewNotFound(@IdRes id: Int, kp: KProperty<*>): Nothing =
    throw IllegalStateException("View ID $id for '${kp.name}' not found.")


// MARK: - View & Context/Resource Property Delegates
/** Creates a class property from a "context" to retrieve a dimension when first used. */
fun Context.lazyContextDimen(@DimenRes id: Int) = lazy { ViewUtils.dimen(this, id) }

/** Creates a class property from a "view" to retrieve a dimension when first used. */
fun View.lazyViewDimen(@DimenRes id: Int) = lazy { ViewUtils.dimen(context, id) }

/** Creates a class property from a "ViewHolder" to retrieve a dimension when first used. */
fun RecyclerView.ViewHolder.lazyHolderDimen(@DimenRes id: Int) = lazy { ViewUtils.dimen(itemView.context, id) }

/** Creates a class property from a "Context" to retrieve a dimension when first used. */
fun Context.lazyContextDimenPixelSize(@DimenRes id: Int) = lazy { resources.getDimensionPixelSize(id) }
@JvmName("lazyContextDimenPixelSizeOf")
fun lazyContextDimenPixelSize(context: Context, @DimenRes id: Int) = context.lazyContextDimenPixelSize(id)

/** Creates a class property from a "Resources" object to retrieve a dimension when first used. */
fun Resources.lazyResourcesDimenPixelSize(@DimenRes id: Int) = lazy { getDimensionPixelSize(id) }

@JvmName("lazyResourcesDimenPixelSizeOf")
fun lazyResourcesDimenPixelSize(resources: Resources, @DimenRes id: Int) = resources.lazyResourcesDimenPixelSize(id)
