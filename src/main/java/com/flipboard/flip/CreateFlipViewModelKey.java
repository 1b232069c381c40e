package com.flipboard.flip;

/**
 * The name CreateFlipViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class CreateFlipViewModelKey {
    public static String key = "com.flipboard.flip.CreateFlipViewModel";
}
