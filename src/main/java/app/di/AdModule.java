/*
 * Supplies AppInfo from AppModule.instance.provideAppInfo, failing with a NullPointerException if
 * that call returns null.
 */
package app.di;

import config.AppInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdModule implements Factory {
    @Override public AppInfo get() { return provide(); }

    public static AppInfo provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideAppInfo());
    }
}
