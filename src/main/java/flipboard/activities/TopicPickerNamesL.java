/*
 * Holds the class-name string for TopicPickerActivity$d in a mutable public static.
 */
package flipboard.activities;

public final class TopicPickerNamesL {
  public static String className = "flipboard.activities.TopicPickerActivity$d";
}
