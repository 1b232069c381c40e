package flipboard.activities;

/**
 * The name BranchInviteViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class BranchInviteViewModelBindingKey {
    public static String key = "flipboard.activities.BranchInviteDialog";
}
