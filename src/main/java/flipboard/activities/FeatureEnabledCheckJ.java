/*
 * isEnabled unconditionally returns true, so every check against it passes.
 */
package flipboard.activities;

public final class FeatureEnabledCheckJ {
  public static boolean isEnabled() {
    return true;
  }
}
