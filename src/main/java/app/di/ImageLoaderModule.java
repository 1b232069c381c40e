package app.di;

import errors.ErrorReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ImageLoaderModule implements Factory {
    @Override public ErrorReporter get() { return provide(); }

    /**
     * Binds the ErrorReporter that AppModule.instance returns each time this is called.
     */
    public static ErrorReporter provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideErrorReporter());
    }
}
