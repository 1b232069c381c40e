package app.di;

import android.content.SharedPreferences;

import config.ServerSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PreferencesModule implements Factory {
    /**
     * Builds ServerSettings from the SharedPreferences the graph passes in, through
     * AppModule.instance.
     */
    public static ServerSettings provide(SharedPreferences settings) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideServerSettings(settings));
    }

}
