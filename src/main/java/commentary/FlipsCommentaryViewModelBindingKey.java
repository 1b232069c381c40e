package commentary;

/**
 * The name FlipsCommentaryViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class FlipsCommentaryViewModelBindingKey {
    public static String key = "commentary.FlipsCommentaryViewModel";
}
