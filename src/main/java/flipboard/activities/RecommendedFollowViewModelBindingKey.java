package flipboard.activities;

/**
 * The name RecommendedFollowViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class RecommendedFollowViewModelBindingKey {
    public static String key = "flipboard.activities.RecommendedFollowViewModel";
}
