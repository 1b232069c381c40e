package app.mentions;

/**
 * The name MentionsViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class MentionsViewModelBindingKey {
    public static String key = "app.mentions.MentionsViewModel";
}
