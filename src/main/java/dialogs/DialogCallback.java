package dialogs;

import androidx.fragment.app.DialogFragment;

/** A {@link DialogListener} that also hears when the dialog goes away, however it was closed. */
public abstract class DialogCallback extends DialogListener {

    public void onDismiss(DialogFragment dialog) {
    }
}
