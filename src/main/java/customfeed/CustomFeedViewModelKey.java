package customfeed;

/**
 * The name CustomFeedViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class CustomFeedViewModelKey {
    public static String key = "customfeed.CustomFeedViewModel";
}
