package dialogs;

/** A {@link DialogBuilder} whose buttons report to an {@link ActionDialogCallback}. */
public class ActionDialog extends DialogBuilder {
}
