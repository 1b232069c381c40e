package commentary;

/**
 * The name LikesCommentaryViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class LikesCommentaryViewModelBindingKey {
    public static String key = "commentary.LikesCommentaryViewModel";
}
