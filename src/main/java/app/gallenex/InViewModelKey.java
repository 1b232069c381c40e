package app.gallenex;

/**
 * The name InViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class InViewModelKey {
    public static String key = "app.gallenex.GalleNexViewModel";
}
