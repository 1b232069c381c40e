/*
 * Builds and shows a bottom sheet that holds an EduSheetView with a title and description, plus up
 * to two action buttons. Instances come only from the Factory methods. These fill the text, attach
 * the content view, and apply the swipe and cancel settings. The caller then chains the action and
 * dismiss setters, each of which returns the same dialog, and finally calls show. Each action
 * button dismisses the sheet before running its callback.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import app.prefs.ViewUtils

// bottom sheet dialog with a title, a description and optional primary and secondary actions
class AppDialog private constructor(
    private val context: Context,
) {
    /**
     * The sheet and its content view are created with the dialog, and createFromText attaches one
     * to the other; the setters below only change the content view, so they may be chained in any
     * order before show.
     */
    private val dialog = SwipeDismissBottomSheet(context)
    private val contentView = EduSheetView(context)

    fun setOnDismissListener(onDismiss: () -> Unit): AppDialog {
        dialog.setOnDismissListener {
            onDismiss()
        }

        return this
    }

    fun setPrimaryAction(
        @StringRes actionPrimaryResId: Int,
        onPrimaryActionClick: () -> Unit = {
        },
    ): AppDialog {
        return setPrimaryActionText(context.getString(actionPrimaryResId), onPrimaryActionClick)
    }

    fun setPrimaryActionText(
        actionPrimaryText: CharSequence,
        onPrimaryActionClick: () -> Unit,
    ): AppDialog {
        // This is the only place a button is made visible, so it appears only once its action is
        // set.
        contentView.actionButtonPrimary.visibility = View.VISIBLE
        contentView.actionButtonPrimary.setText(actionPrimaryText)
        contentView.actionButtonPrimary.setOnClickListener {
            // Dismissing before the callback means every click closes the sheet, whatever the
            // callback then does.
            dialog.dismiss()
            onPrimaryActionClick()
        }

        return this
    }

    fun setSecondaryAction(
        @StringRes actionSecondaryResId: Int,
        onSecondaryActionClick: () -> Unit = {
        },
    ): AppDialog {
        return setSecondaryActionText(context.getString(actionSecondaryResId), onSecondaryActionClick)
    }

    fun setSecondaryActionText(
        actionSecondaryText: CharSequence,
        onSecondaryActionClick: () -> Unit = {
        },
    ): AppDialog {
        contentView.actionButtonSecondary.visibility = View.VISIBLE
        contentView.actionButtonSecondary.setText(actionSecondaryText)
        contentView.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }

        return this
    }

    companion object Factory {
        fun createFromResources(
            context: Context,
            @StringRes titleResId: Int,
            @StringRes descriptionResId: Int,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false,
        ): AppDialog {
            // Resolves both string resources and delegates, so resource-based and text-based
            // creation share one setup path.
            return createFromText(context, context.getString(titleResId), context.getString(descriptionResId), swipeDismissable, cancelable, enableClickableLinks)
        }

        fun createFromText(
            context: Context,
            titleText: CharSequence?,
            descriptionText: CharSequence?,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false,
        ): AppDialog {
            return AppDialog(context).apply {
                ViewUtils.setText(contentView.titleTextView, titleText)
                ViewUtils.setText(contentView.descriptionTextView, descriptionText)

                // Link spans in the description respond to taps only when a link movement method
                // is set on the TextView.
                if (enableClickableLinks) {
                    contentView.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
                }

                dialog.setContentView(contentView)
                dialog.setSwipeDismissable(swipeDismissable)
                dialog.setCancelable(cancelable)
            }
        }
    }

    fun show() {
        // Showing a dialog for an Activity that is finishing can fail with a window error, so the
        // call is skipped in that case. A non-Activity context is shown without this check.
        val activity = context
        if (activity is Activity) {
            if (activity.isFinishing) {
                return
            }
        }

        dialog.show()
    }
}
