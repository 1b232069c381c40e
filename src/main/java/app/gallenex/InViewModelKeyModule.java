package app.gallenex;

import dagger.internal.Factory;

public final class InViewModelKeyModule implements Factory<Boolean> {
    @Override public Boolean get() { return provide(); }

    /**
     * Marks InViewModel as a Hilt view model: its entry in the key map is true.
     */
    public static boolean provide() {
        return true;
    }
}
