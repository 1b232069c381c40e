/*
 * Entry point the generated component implements to inject a FlipboardActivity's base
 * dependencies.
 */
package flipboard.activities;

public interface BaseActivityInjector {
  void injectBase(FlipboardActivity flipboardActivity);
}
