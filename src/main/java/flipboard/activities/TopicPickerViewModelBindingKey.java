package flipboard.activities;

/**
 * The name TopicPickerViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class TopicPickerViewModelBindingKey {
    public static String key = "flipboard.activities.TopicPickerViewModel";
}
