package flipboard.activities;

/**
 * The name AccountLoginActivity.LoginState is keyed under in the component's map of Hilt view model keys.
 */
public final class AccountLoginViewModelKey {
    public static String key = "flipboard.activities.AccountLoginActivity$LoginState";
}
