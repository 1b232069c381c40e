/*
 * Supplies a Function2 callback over two strings, returning Unit, from
 * AppModule.instance.provideSocialActivityReporter; a null callback fails with
 * NullPointerException.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TriFunctionModule implements Factory {
    @Override public Function2<String, String, Unit> get() { return provide(); }

    public static Function2<String, String, Unit> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideSocialActivityReporter());
    }
}
