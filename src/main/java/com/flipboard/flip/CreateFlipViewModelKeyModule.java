package com.flipboard.flip;

import dagger.internal.Factory;

public final class CreateFlipViewModelKeyModule implements Factory<Boolean> {
    @Override public Boolean get() { return provide(); }

    /**
     * Marks CreateFlipViewModel as a Hilt view model: its entry in the key map is true.
     */
    public static boolean provide() {
        return true;
    }
}
