package app.di;

import errors.ErrorSink;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ImageLoaderModule implements Factory {
    @Override public ErrorSink get() { return provide(); }

    /**
     * Binds the ErrorSink that AppModule.instance returns each time this is called.
     */
    public static ErrorSink provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideErrorReporter());
    }
}
