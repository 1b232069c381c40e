/*
 * Holds the fully qualified name of class d5 in a mutable public static.
 */
package flipboard.activities;

public final class ActivityNamesG {
  public static String className = "flipboard.activities.d5";
}
