/*
 * Supplies a String-to-Boolean check from AppModule.instance.provideServiceLoginChecker; only the
 * function object itself is null-checked.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.jvm.functions.Function1;

public final class StringBooleanModule implements Factory {
    @Override public Function1<String, Boolean> get() { return provide(); }

    public static Function1<String, Boolean> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideServiceLoginChecker());
    }
}
