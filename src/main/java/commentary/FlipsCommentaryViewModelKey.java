package commentary;

/**
 * The name FlipsCommentaryViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class FlipsCommentaryViewModelKey {
    public static String key = "commentary.FlipsCommentaryViewModel";
}
