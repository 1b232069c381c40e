package commentary;

/**
 * The name CommentaryViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class CommentaryViewModelKey {
    public static String key = "commentary.CommentaryViewModel";
}
