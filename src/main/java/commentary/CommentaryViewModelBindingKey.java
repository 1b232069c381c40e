package commentary;

/**
 * The name CommentaryViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class CommentaryViewModelBindingKey {
    public static String key = "commentary.CommentaryViewModel";
}
