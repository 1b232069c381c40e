package customfeed;

/**
 * The name CustomFeedTuningViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class CustomFeedTuningViewModelKey {
    public static String key = "customfeed.CustomFeedTuningViewModel";
}
