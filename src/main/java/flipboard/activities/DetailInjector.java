/*
 * Entry point the generated component implements to inject a DetailActivity.
 */
package flipboard.activities;

public interface DetailInjector {
  void inject(DetailActivity detailActivity);
}
