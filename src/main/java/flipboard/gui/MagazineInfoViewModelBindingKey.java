package flipboard.gui;

/**
 * The name MagazineInfoViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class MagazineInfoViewModelBindingKey {
    public static String key = "flipboard.gui.MagazineInfoViewModel";
}
