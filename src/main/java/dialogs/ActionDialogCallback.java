package dialogs;

/** A {@link DialogListener} given to {@link ActionDialog#setCallback}. */
public abstract class ActionDialogCallback extends DialogListener {
}
