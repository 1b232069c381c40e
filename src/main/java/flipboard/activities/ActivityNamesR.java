/*
 * Holds the fully qualified name of class o5 in a mutable public static.
 */
package flipboard.activities;

public final class ActivityNamesR {
  public static String className = "flipboard.activities.o5";
}
