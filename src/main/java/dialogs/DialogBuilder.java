package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * An alert dialog kept in a fragment: a title, a message, a positive and a negative button. The
 * buttons and a cancel are reported to the {@link DialogListener}; both buttons close the dialog.
 */
public class DialogBuilder extends AppCompatDialogFragment {

    @Nullable private CharSequence title;
    @StringRes private int titleRes;
    @Nullable private CharSequence message;
    @StringRes private int messageRes;
    @StringRes private int positiveRes;
    @StringRes private int negativeRes;
    @Nullable private CharSequence positiveText;
    @Nullable private CharSequence negativeText;
    @Nullable private CharSequence neutralText;
    @Nullable private CharSequence[] singleChoiceItems;
    private int checkedItem = -1;
    @Nullable private DialogListener listener;
    private boolean canceledOnTouchOutside = true;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        } else if (title != null) {
            builder.setTitle(title);
        }
        if (messageRes != 0) {
            builder.setMessage(messageRes);
        } else if (message != null) {
            builder.setMessage(message);
        }
        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, (dialog, which) -> {
                if (listener != null) {
                    listener.onPositiveClicked(this);
                }
            });
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, (dialog, which) -> {
                if (listener != null) {
                    listener.onNegative(this);
                }
            });
        }
        if (positiveRes == 0 && positiveText != null) {
            builder.setPositiveButton(positiveText, (dialog, which) -> {
                if (listener != null) {
                    listener.onPositiveClicked(this);
                }
            });
        }
        if (negativeRes == 0 && negativeText != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (listener != null) {
                    listener.onNegative(this);
                }
            });
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, null);
        }
        if (singleChoiceItems != null) {
            builder.setSingleChoiceItems(singleChoiceItems, checkedItem, (dialog, which) -> checkedItem = which);
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    /** Shows the dialog in [activity] under [tag]. */
    public void show(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    public void showInActivity(FragmentActivity activity, String tag) {
        show(activity, tag);
    }

    /** Whether a tap outside the dialog cancels it (it does unless turned off). */
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public DialogBuilder setTitle(@StringRes int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public DialogBuilder setTitle(@Nullable CharSequence title) {
        this.title = title;
        return this;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(@StringRes int titleRes) {
        this.titleRes = titleRes;
    }

    public DialogBuilder setTitleId(@StringRes int titleRes) {
        return setTitle(titleRes);
    }

    @Nullable
    public CharSequence getMessage() {
        return message;
    }

    public void setMessage(@Nullable CharSequence message) {
        this.message = message;
    }

    public void setMessage(@StringRes int messageRes) {
        this.messageRes = messageRes;
    }

    public int getMessageRes() {
        return messageRes;
    }

    public void setMessageRes(@StringRes int messageRes) {
        this.messageRes = messageRes;
    }

    public int getPositiveRes() {
        return positiveRes;
    }

    public void setPositiveRes(@StringRes int positiveRes) {
        this.positiveRes = positiveRes;
    }

    public int getNegativeRes() {
        return negativeRes;
    }

    public void setNegativeRes(@StringRes int negativeRes) {
        this.negativeRes = negativeRes;
    }

    public DialogBuilder setPositiveButton(@StringRes int positiveRes) {
        this.positiveRes = positiveRes;
        return this;
    }

    public DialogBuilder setNegativeButton(@StringRes int negativeRes) {
        this.negativeRes = negativeRes;
        return this;
    }

    public DialogBuilder setPositiveButtonTextId(@StringRes int positiveRes) {
        return setPositiveButton(positiveRes);
    }

    public DialogBuilder setNegativeButtonTextId(@StringRes int negativeRes) {
        return setNegativeButton(negativeRes);
    }

    @Nullable
    public DialogListener getListener() {
        return listener;
    }

    public void setListener(@Nullable DialogListener listener) {
        this.listener = listener;
    }

    public void setCallback(@Nullable DialogListener listener) {
        this.listener = listener;
    }

    public void setActionListener(@Nullable DialogActionListener listener) {
        this.listener = listener;
    }

    public void setPositiveAction(@Nullable DialogListener listener) {
        this.listener = listener;
    }

    public void setPositiveButtonText(@Nullable CharSequence text) {
        this.positiveText = text;
    }

    public void setNegativeButtonText(@Nullable CharSequence text) {
        this.negativeText = text;
    }

    public void setNeutralButtonText(@Nullable CharSequence text) {
        this.neutralText = text;
    }

    /** A single-choice list with [checkedItem] preselected, -1 for none. */
    public void setSingleChoiceItems(@Nullable CharSequence[] items, int checkedItem) {
        this.singleChoiceItems = items;
        this.checkedItem = checkedItem;
    }
}
