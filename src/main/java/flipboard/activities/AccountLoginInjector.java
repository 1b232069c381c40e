/*
 * Entry point the generated component implements to inject an AccountLoginActivity.
 */
package flipboard.activities;

public interface AccountLoginInjector {
  void inject(AccountLoginActivity accountLoginActivity);
}
