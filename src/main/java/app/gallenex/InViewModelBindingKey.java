package app.gallenex;

/**
 * The name InViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class InViewModelBindingKey {
    public static String key = "app.gallenex.GalleNexViewModel";
}
