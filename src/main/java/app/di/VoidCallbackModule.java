/*
 * Supplies a no-argument Unit callback from AppModule.instance.provideSyncUser, null-checked; when
 * to invoke it is left to the caller.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class VoidCallbackModule implements Factory {
    @Override public Function0<Unit> get() { return provide(); }

    public static Function0<Unit> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideSyncUser());
    }
}
