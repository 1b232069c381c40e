package flipboard.activities;

/**
 * The name TopicPickerActivity.TopicPickerViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class TopicPickerViewModelKey {
    public static String key = "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
}
