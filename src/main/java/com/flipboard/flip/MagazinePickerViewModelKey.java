package com.flipboard.flip;

/**
 * The name MagazinePickerViewModel is keyed under in the component's map of Hilt view model keys.
 */
public final class MagazinePickerViewModelKey {
    public static String key = "com.flipboard.flip.MagazinePickerViewModel";
}
