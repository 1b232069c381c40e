package customfeed;

/**
 * The name CustomFeedTuningViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class CustomFeedTuningViewModelBindingKey {
    public static String key = "customfeed.CustomFeedTuningViewModel";
}
