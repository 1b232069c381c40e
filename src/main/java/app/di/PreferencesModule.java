package app.di;

import android.content.SharedPreferences;

import config.ServerSettings;

import inject.BindingFactory;
import inject.ProvisionChecks;

public final class PreferencesModule implements BindingFactory {
    /**
     * Builds ServerSettings from the SharedPreferences the graph passes in, through
     * AppModule.instance.
     */
    public static ServerSettings provide(SharedPreferences settings) {
        return ProvisionChecks.requireProvided(AppModule.instance.provideServerSettings(settings));
    }

}
