/*
 * Entry point the generated component implements to inject a SectionActivity.
 */
package flipboard.activities;

public interface SectionInjector {
  void inject(SectionActivity sectionActivity);
}
