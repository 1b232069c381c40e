package com.flipboard.flip;

/**
 * The name CreateFlipViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class CreateFlipViewModelBindingKey {
    public static String key = "com.flipboard.flip.CreateFlipViewModel";
}
