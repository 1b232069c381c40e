/*
 * isEnabled unconditionally returns true, so every check against it passes.
 */
package flipboard.activities;

public final class FeatureEnabledCheckS {
  public static boolean isEnabled() {
    return true;
  }
}
