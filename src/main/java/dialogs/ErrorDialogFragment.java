package dialogs;

import androidx.annotation.StringRes;

/** A {@link DialogBuilder} that tells of an error; its one button closes it. */
public class ErrorDialogFragment extends DialogBuilder {

    public int getPositiveButtonRes() {
        return getPositiveRes();
    }

    public void setPositiveButtonRes(@StringRes int positiveButtonRes) {
        setPositiveRes(positiveButtonRes);
    }
}
