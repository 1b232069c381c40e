/*
 * Entry point the generated component implements to inject a FlipboardLocalTvActivity.
 */
package flipboard.activities;

public interface FlipboardLocalTvInjector {
  void inject(FlipboardLocalTvActivity flipboardLocalTvActivity);
}
