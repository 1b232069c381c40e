/*
 * Supplies the RequestLogger from AppModule.instance.provideRequestLogger; InterceptorModule and
 * ServiceModule both take this type as input.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import flipboard.io.RequestLogger;

public final class IoModule implements Factory {
    @Override public RequestLogger get() { return provide(); }

    public static RequestLogger provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideRequestLogger());
    }
}
