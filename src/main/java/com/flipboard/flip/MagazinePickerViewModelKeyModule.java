package com.flipboard.flip;

import dagger.internal.Factory;

public final class MagazinePickerViewModelKeyModule implements Factory<Boolean> {
    @Override public Boolean get() { return provide(); }

    /**
     * Marks MagazinePickerViewModel as a Hilt view model: its entry in the key map is true.
     */
    public static boolean provide() {
        return true;
    }
}
