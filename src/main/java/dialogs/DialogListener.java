package dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * What a {@link DialogBuilder} dialog does when its positive button is pressed. Override one of
 * the positive methods; the others hand the press on to it.
 */
public abstract class DialogListener {

    public void onPositiveClicked(DialogFragment dialog) {
        onPositiveClick(dialog);
    }

    public void onPositiveClick(DialogFragment dialog) {
        positivePressed(dialog);
    }

    public void positivePressed(DialogFragment dialog) {
    }
}
