/*
 * Supplies a three-string callback returning Unit from AppModule.instance.provideUsageLogger; only
 * the callback object is null-checked, not its arguments.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ThreeStringModule implements Factory {
    @Override public Function3<String, String, String, Unit> get() { return provide(); }

    public static Function3<String, String, String, Unit> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideUsageLogger());
    }
}
