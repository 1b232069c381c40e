package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

/** A spinner with a message, kept in a fragment, shown while something is being done. */
public class ProgressDialog extends AppCompatDialogFragment {

    @Nullable private CharSequence message;
    @StringRes private int messageRes;

    /** An alert dialog holding a spinner and, when given, [message]. */
    public static AlertDialog create(Context context, @Nullable CharSequence message, boolean indeterminate, boolean cancelable) {
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(indeterminate);
        layout.addView(progressBar);
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setPadding(padding, 0, 0, 0);
            layout.addView(messageView);
        }
        return new AlertDialog.Builder(context)
                .setView(layout)
                .setCancelable(cancelable)
                .create();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        CharSequence text = messageRes != 0 ? getString(messageRes) : message;
        return create(requireContext(), text, true, isCancelable());
    }

    public void setMessage(@StringRes int messageRes) {
        this.messageRes = messageRes;
    }

    public void setMessage(@Nullable CharSequence message) {
        this.message = message;
    }

    /** Shows the dialog in [activity] under [tag]. */
    public void show(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }
}
