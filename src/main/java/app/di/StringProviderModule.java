/*
 * Supplies a String getter from provideAccountEmail; the null check covers the Function0, not the
 * string it returns.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.jvm.functions.Function0;

public final class StringProviderModule implements Factory {
    @Override public Function0<String> get() { return provide(); }

    public static Function0<String> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideAccountEmail());
    }
}
