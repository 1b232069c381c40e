package flipboard.gui;

/**
 * Single-method interface, so callers can pass a lambda.
 */
public interface ItemCallback {
    /**
     * Callback which is triggered when an item of the dialog is chosen.
     *
     * @param dialog the dialog containing the chosen item
     */
    void onItemChosen(MagazineInfoDialog dialog);
}
