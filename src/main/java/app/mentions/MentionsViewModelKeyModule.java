package app.mentions;

import dagger.internal.Factory;

public final class MentionsViewModelKeyModule implements Factory<Boolean> {
    @Override public Boolean get() { return provide(); }

    /**
     * Marks MentionsViewModel as a Hilt view model: its entry in the key map is true.
     */
    public static boolean provide() {
        return true;
    }
}
