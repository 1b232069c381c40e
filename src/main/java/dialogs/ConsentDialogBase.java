package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * A dialog fragment that shows consent content. Whether it may be closed by a tap outside is set
 * with {@link #setDismissible}; its {@link DialogCallback} hears when it goes away.
 */
public class ConsentDialogBase extends AppCompatDialogFragment {

    private boolean dismissible = true;
    @Nullable private DialogCallback dismissCallback;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(dismissible);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissCallback != null) {
            dismissCallback.onDismiss(this);
        }
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(dismissible);
        }
    }

    public void setDismissCallback(@Nullable DialogCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }
}
