package external.activitypub;

/**
 * The name GdViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class GdViewModelKey {
    public static String key = "external.activitypub.ActivityPubInstanceSelectorViewModel";
}
