package flipboard.activities;

/**
 * The name AccountLoginActivity.LoginState's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class AccountLoginViewModelBindingKey {
    public static String key = "flipboard.activities.AccountLoginActivity$LoginState";
}
