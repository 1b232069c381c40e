package flipboard.activities;

/**
 * The name BranchInviteViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class BranchInviteViewModelKey {
    public static String key = "flipboard.activities.BranchInviteDialog";
}
