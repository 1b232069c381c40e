package app.di;

import appconfig.AppConfig;

import inject.BindingFactory;
import inject.ProvisionChecks;

public final class ScheduleModule implements BindingFactory {
    /**
     * Binds the AppConfig that AppModule.instance returns at provide time.
     */
    public static AppConfig provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideAppConfig());
    }
}
