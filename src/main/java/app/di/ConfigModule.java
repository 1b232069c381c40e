/*
 * Supplies the ServiceNameResolver returned by AppModule.instance.provideServiceNameProvider,
 * throwing NullPointerException if that call yields null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.flipboard.flip.ServiceNameResolver;

public final class ConfigModule implements Factory {
    @Override public ServiceNameResolver get() { return provide(); }

    public static ServiceNameResolver provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideServiceNameProvider());
    }
}
