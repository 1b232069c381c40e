/*
 * Derives ServerSettings from injected SharedPreferences through
 * AppModule.instance.provideServerSettings.
 */
package app.di;

import android.content.SharedPreferences;

import config.ServerSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PreferencesModule implements Factory {
    private final dagger.internal.Provider<SharedPreferences> settingsProvider;
    public PreferencesModule(dagger.internal.Provider<SharedPreferences> settingsProvider) { this.settingsProvider = settingsProvider; }
    /**
     * The preferences are resolved from the provider each time get() runs; provide() can also be
     * called directly with any preferences instance, under the same NullPointerException check.
     */
    @Override public ServerSettings get() { return provide(settingsProvider.get()); }

    public static ServerSettings provide(SharedPreferences settings) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideServerSettings(settings));
    }

}
