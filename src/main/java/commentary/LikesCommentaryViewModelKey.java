package commentary;

/**
 * The name LikesCommentaryViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class LikesCommentaryViewModelKey {
    public static String key = "commentary.LikesCommentaryViewModel";
}
