package app.mentions;

/**
 * The name MentionsViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class MentionsViewModelKey {
    public static String key = "app.mentions.MentionsViewModel";
}
