/*
 * Entry point the generated component implements to inject a RecommendedFollowActivity.
 */
package flipboard.activities;

public interface RecommendedFollowInjector {
  void inject(RecommendedFollowActivity recommendedFollowActivity);
}
