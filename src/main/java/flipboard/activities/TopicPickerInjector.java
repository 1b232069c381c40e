/*
 * Entry point the generated component implements to inject a TopicPickerActivity.
 */
package flipboard.activities;

public interface TopicPickerInjector {
  void inject(TopicPickerActivity topicPickerActivity);
}
