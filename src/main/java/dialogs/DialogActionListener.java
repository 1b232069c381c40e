package dialogs;

/** A {@link DialogListener} given to {@link DialogBuilder#setActionListener}. */
public abstract class DialogActionListener extends DialogListener {
}
