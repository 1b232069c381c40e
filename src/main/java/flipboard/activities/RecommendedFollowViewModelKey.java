package flipboard.activities;

/**
 * The name RecommendedFollowViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class RecommendedFollowViewModelKey {
    public static String key = "flipboard.activities.RecommendedFollowViewModel";
}
