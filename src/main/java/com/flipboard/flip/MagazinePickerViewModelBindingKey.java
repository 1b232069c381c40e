package com.flipboard.flip;

/**
 * The name MagazinePickerViewModel's provider is keyed under in the component's map of Hilt view model providers.
 */
public final class MagazinePickerViewModelBindingKey {
    public static String key = "com.flipboard.flip.MagazinePickerViewModel";
}
