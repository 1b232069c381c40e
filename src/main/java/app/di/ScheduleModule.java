/*
 * Supplies AppConfig from AppModule.instance.provideAppConfig, takes no inputs, and rejects a null
 * result with NullPointerException.
 */
package app.di;

import appconfig.AppConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ScheduleModule implements Factory {
    @Override public AppConfig get() { return provide(); }

    public static AppConfig provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideAppConfig());
    }
}
