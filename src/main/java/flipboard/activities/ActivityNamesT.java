/*
 * Holds the fully qualified name of class r2 in a mutable public static.
 */
package flipboard.activities;

public final class ActivityNamesT {
  public static String className = "flipboard.activities.r2";
}
