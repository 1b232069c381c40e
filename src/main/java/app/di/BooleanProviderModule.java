/*
 * Supplies a no-argument Boolean getter from AppModule.instance.provideEmailConfirmed; callers
 * must invoke the Function0 to read the value.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.jvm.functions.Function0;

public final class BooleanProviderModule implements Factory {
    @Override public Function0<Boolean> get() { return provide(); }

    public static Function0<Boolean> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideEmailConfirmed());
    }
}
