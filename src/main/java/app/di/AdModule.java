package app.di;

import config.AppInfo;

import inject.BindingFactory;
import inject.ProvisionChecks;

public final class AdModule implements BindingFactory {
    /**
     * Binds the AppInfo that AppModule.instance returns each time this is provided.
     */
    public static AppInfo provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideAppInfo());
    }
}
