package external.activitypub;

/**
 * The name GdViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class GdViewModelBindingKey {
    public static String key = "external.activitypub.ActivityPubInstanceSelectorViewModel";
}
