package flipboard.activities;

/**
 * The name BranchViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class BranchViewModelBindingKey {
    public static String key = "flipboard.activities.BranchViewModel";
}
