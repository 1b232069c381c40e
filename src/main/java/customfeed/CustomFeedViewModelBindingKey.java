package customfeed;

/**
 * The name CustomFeedViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class CustomFeedViewModelBindingKey {
    public static String key = "customfeed.CustomFeedViewModel";
}
