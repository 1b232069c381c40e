/*
 * Entry point the generated component implements to inject a FirstLaunchCoverActivity.
 */
package flipboard.activities;

public interface FirstLaunchInjector {
  void inject(FirstLaunchCoverActivity firstLaunchCoverActivity);
}
