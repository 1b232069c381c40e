package app.di;

import errors.ErrorReporter;

import inject.BindingFactory;
import inject.ProvisionChecks;

public final class ImageLoaderModule implements BindingFactory {
    /**
     * Binds the ErrorReporter that AppModule.instance returns each time this is called.
     */
    public static ErrorReporter provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideErrorReporter());
    }
}
