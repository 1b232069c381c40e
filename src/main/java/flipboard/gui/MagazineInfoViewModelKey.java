package flipboard.gui;

/**
 * The name MagazineInfoViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class MagazineInfoViewModelKey {
    public static String key = "flipboard.gui.MagazineInfoViewModel";
}
