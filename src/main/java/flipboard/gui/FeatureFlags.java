/*
 * Reports a feature as enabled: isEnabled returns true on every call.
 */
package flipboard.gui;

public final class FeatureFlags {
  public static boolean isEnabled() {
    return true;
  }
}
