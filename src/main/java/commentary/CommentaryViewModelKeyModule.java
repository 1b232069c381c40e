package commentary;

import dagger.internal.Factory;

public final class CommentaryViewModelKeyModule implements Factory<Boolean> {
    @Override public Boolean get() { return provide(); }

    /**
     * Marks CommentaryViewModel as a Hilt view model: its entry in the key map is true.
     */
    public static boolean provide() {
        return true;
    }
}
