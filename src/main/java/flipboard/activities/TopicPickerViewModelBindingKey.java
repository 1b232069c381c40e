package flipboard.activities;

/**
 * The name TopicPickerActivity.TopicPickerViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class TopicPickerViewModelBindingKey {
    public static String key = "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
}
