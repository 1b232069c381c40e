/*
 * Builds a bottom-sheet menu. Rows, dividers, headers and custom views are appended, in call
 * order, into a container inside an inflated content view, and show() later hands that view to a
 * BottomSheetDialog. Every add method returns the sheet so calls can be chained. actionCount
 * counts rows, custom views and the loading indicator, but not dividers or headers, and show()
 * refuses to display when it is zero. The resource overloads treat 0 as "not given", resolve the
 * remaining IDs to strings, colors and drawables, and then delegate to the CharSequence addAction.
 */
package ads2

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import app.prefs.ViewUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R
import flipboard.gui.lazyContextDimenPixelSize

class ActionSheet(private val context: Context) {
    /**
     * Both dimensions are resolved lazily, on first use, which is the first addDivider call.
     */
    private val dividerThickness by context.lazyContextDimenPixelSize(R.dimen.item_divider_thickness)
    private val overflowSpacing by context.lazyContextDimenPixelSize(R.dimen.item_space_overflow)

    /**
     * These theme colors are read eagerly at construction and act as defaults whenever a caller
     * omits a color or passes 0. The icon tint uses the same attribute as the title.
     */
    private val dividerColor = ViewUtils.getAttrColor(context, R.attr.dividerDefault)
    private val titleColor = ViewUtils.getAttrColor(context, R.attr.textPrimary)
    private val iconTintColor = ViewUtils.getAttrColor(context, R.attr.textPrimary)

    private val dialog = BottomSheetDialog(context)
    /**
     * The content view is inflated without a parent, and show() attaches it to the dialog.
     */
    private val contentView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_content_view, null) as ViewGroup
    /**
     * Every row, divider, header and custom view is added to this container, not to contentView
     * itself.
     */
    private val actionContainer = contentView.findViewById<ViewGroup>(R.id.bottom_sheet_content_view)
    /**
     * setConfirmClickListener makes this button visible.
     */
    private val doneButton = contentView.findViewById<View>(R.id.bottom_sheet_done_button)
    /**
     * This is non-null only while the indicator is in the container, which keeps setLoading from
     * adding a second one.
     */
    private var loadingView: LoadingIndicator? = null
    /**
     * This is the number of countable children in the container. show() logs a non-fatal error and
     * returns when it is below 1.
     */
    private var actionCount = 0

    /**
     * A titleResId of 0 adds nothing and returns the sheet unchanged. If no description color is
     * given, the description falls back to the theme title color, not to a separate default.
     */
    fun addActionWithResources(
        @StringRes titleResId: Int,
        @StringRes descriptionResId: Int = 0,
        @ColorRes titleColorResId: Int = 0,
        @ColorRes descriptionColorResId: Int = 0,
        @DrawableRes iconRes: Int = 0,
        @ColorRes iconTint: Int = 0,
        iconUrl: String? = null,
        isSelected: Boolean = false,
        titleCompoundDrawable: Drawable? = null,
        dismissOnClick: Boolean = true,
        onActionClickListener: ((ActionRow) -> Unit)
    ): ActionSheet {
        if (titleResId != 0) {
            return addAction(
                context.resources.getString(titleResId),
                if (descriptionResId != 0) context.resources.getString(descriptionResId) else null,
                if (titleColorResId != 0) ViewUtils.getColorCompat(context, titleColorResId) else titleColor,
                if (descriptionColorResId != 0) ViewUtils.getColorCompat(context, descriptionColorResId) else titleColor,
                if (iconRes != 0) ViewUtils.getDrawableCompat(context, iconRes) else null,
                if (iconTint != 0) ViewUtils.getColorCompat(context, iconTint) else iconTintColor,
                iconUrl,
                isSelected,
                titleCompoundDrawable,
                dismissOnClick,
                onActionClickListener
            )
        }
        return this
    }

    /**
     * This shorthand sets only the title and the selected check, and its listener ignores the
     * clicked row.
     */
    fun addAction(@StringRes titleRes: Int, checked: Boolean, listener: () -> Unit): ActionSheet = addActionWithResources(titleRes, isSelected = checked) { listener() }

    /**
     * A blank title, whether empty or only whitespace, adds no row and is not counted. Passing
     * null for iconTintColor skips the color filter. The default tint is applied even when there
     * is no icon.
     */
    fun addAction(
        title: CharSequence,
        description: CharSequence? = null,
        @ColorInt titleColor: Int = this.titleColor,
        @ColorInt descriptionColor: Int = this.titleColor,
        icon: Drawable? = null,
        @ColorInt iconTintColor: Int? = this.iconTintColor,
        iconUrl: String? = null,
        selected: Boolean = false,
        titleCompoundDrawable: Drawable? = null,
        dismissOnClick: Boolean = true,
        onActionClickListener: ((ActionRow) -> Unit)
    ): ActionSheet {
        if (!title.isBlank()) {
            val actionRow = ActionRow(actionContainer)
            // The listener runs before the dismiss, so it can still read or change the row's
            // views.
            actionRow.view.setOnClickListener {
                onActionClickListener(actionRow)
                if (dismissOnClick) {
                    dialog.dismiss()
                }
            }

            actionRow.titleView.text = title
            actionRow.titleView.setTextColor(titleColor)

            ViewUtils.setOptionalText(actionRow.descriptionView, description)
            actionRow.descriptionView.setTextColor(descriptionColor)

            // The drawable goes on the right side. setCompoundDrawables draws it at its current
            // bounds, so the caller must set those bounds beforehand or nothing visible is drawn.
            if (titleCompoundDrawable != null) {
                actionRow.titleView.setCompoundDrawables(null, null, titleCompoundDrawable, null)
                actionRow.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.item_space_small)
            }

            ViewUtils.setOptionalDrawable(actionRow.iconView, icon)
            iconTintColor?.let { actionRow.iconView.setColorFilter(it) }

            // Without a URL the badge is set to GONE, so the row reserves no space for it.
            if (iconUrl != null) {
                actionRow.badgeView.setBadgeUrl(iconUrl)
                actionRow.badgeView.visibility = View.VISIBLE
            } else {
                actionRow.badgeView.visibility = View.GONE
            }

            actionRow.selectedIconView.visibility = if (selected) View.VISIBLE else View.GONE

            // The row is counted only after it is actually added, so skipped blank titles never
            // make show() succeed.
            actionContainer.addView(actionRow.view)
            actionCount++
        }
        return this
    }

    /**
     * A custom view counts as an action, so a sheet built only from custom views can still be
     * shown.
     */
    fun addView(view: View): ActionSheet {
        actionContainer.addView(view)
        actionCount++
        return this
    }

    /**
     * A divider is not counted: a sheet holding only dividers and headers will not show. It spans
     * the full width minus overflowSpacing on each side and is dividerThickness pixels tall. The
     * LinearLayout params assume the container lays out as a LinearLayout.
     */
    fun addDivider(@ColorRes dividerColorResId: Int = 0): ActionSheet {
        val divider = View(context)
        divider.setBackgroundColor(if (dividerColorResId != 0) ViewUtils.getColorCompat(context, dividerColorResId) else dividerColor)

        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerThickness)

        layoutParams.leftMargin = overflowSpacing
        layoutParams.rightMargin = overflowSpacing

        actionContainer.addView(divider, layoutParams)

        return this
    }

    fun addHeader(headerText: CharSequence): ActionSheet {
        // Inflating against the container gives the header correct layout params. attachToRoot is
        // false, so the explicit addView is what inserts it. Headers are not counted.
        val headerView = LayoutInflater.from(context).inflate(R.layout.action_list_header, actionContainer, false) as TextView
        headerView.text = headerText
        actionContainer.addView(headerView)
        return this
    }

    fun addHeaderResource(@StringRes stringResId: Int): ActionSheet {
        // The resolved string is added with the info-header layout, through addInfoHeader.
        return addInfoHeader(actionContainer.context.resources.getString(stringResId))
    }

    fun addInfoHeader(headerText: CharSequence): ActionSheet {
        val headerView = LayoutInflater.from(context).inflate(R.layout.action_list_info_header, actionContainer, false) as TextView
        headerView.text = headerText
        actionContainer.addView(headerView)
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * Both methods only inflate the view with the container's layout params. The result appears
     * and is counted only after the caller passes it to addView.
     */
    fun inflateRow(@LayoutRes layoutResId: Int): View = inflateLayout(layoutResId)

    fun inflateLayout(@LayoutRes layoutResId: Int): View {
        return LayoutInflater.from(context).inflate(layoutResId, actionContainer, false)
    }

    /**
     * Repeated calls with the same value do nothing. Showing the indicator adds 1 to actionCount
     * and hiding it subtracts 1, so a sheet holding only the spinner can be shown.
     */
    fun setLoading(showLoading: Boolean): ActionSheet {
        if (showLoading && loadingView == null) {
            val loadingIndicator = LoadingIndicator(context)
            actionContainer.addView(loadingIndicator)
            actionCount++
            loadingView = loadingIndicator
        } else if (!showLoading && loadingView != null) {
            actionContainer.removeView(loadingView)
            actionCount--
            loadingView = null
        }

        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog.setOnDismissListener(onDismissListener)
    }

    /**
     * Example: a sheet with only a header and a divider has actionCount 0. It logs "Must add at
     * least one action." and the dialog never appears.
     */
    fun show() {
        if (actionCount < 1) {
            logNonFatal(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
            return
        }

        // The content view is attached only here, so everything added before show() is part of the
        // sheet.
        dialog.setContentView(contentView)
        dialog.show()
    }

    fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        // This replaces any earlier show listener on the dialog and opens the sheet fully
        // expanded.
        dialog.setOnShowListener { dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED }
    }

    companion object Factory {
        /**
         * The getter returns the companion object itself, so callers can hold the factory as a
         * value and call create on it.
         */
        val factory: Factory get() = this

        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }
}
