package flipboard.activities;

/**
 * The name BranchViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class BranchViewModelKey {
    public static String key = "flipboard.activities.BranchViewModel";
}
