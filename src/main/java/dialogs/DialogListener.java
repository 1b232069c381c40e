package dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * What a {@link DialogBuilder} dialog does when its buttons are pressed or it is cancelled. For
 * the positive button override any one of the positive methods; each hands the press on to the
 * next.
 */
public abstract class DialogListener {

    public void onPositiveClicked(DialogFragment dialog) {
        onPositiveClick(dialog);
    }

    public void onPositiveClick(DialogFragment dialog) {
        positivePressed(dialog);
    }

    public void positivePressed(DialogFragment dialog) {
        onPositive(dialog);
    }

    public void onPositive(DialogFragment dialog) {
    }

    public void onNegative(DialogFragment dialog) {
    }

    /** The dialog is on screen. */
    public void onDialogShown(DialogFragment dialog) {
    }

    /** The dialog was closed with back or a tap outside it. */
    public void onCancel(DialogFragment dialog) {
    }
}
