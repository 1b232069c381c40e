/*
 * Holds the class-name string for AccountLoginActivity$a in a mutable public static.
 */
package flipboard.activities;

public final class AccountLoginNamesQ {
  public static String className = "flipboard.activities.AccountLoginActivity$a";
}
