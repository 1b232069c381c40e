/*
 * Supplies a four-argument callback from AppModule.instance.provideLoginLauncher: a Context, two
 * strings and a Boolean callback, returning Unit.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class LinkOpenerModule implements Factory {
    /**
     * The wildcard bounds let a function declared over wider parameter types be bound here; the
     * inner Function1 is handed a Boolean.
     */
    @Override public Function4<? super Context, ? super String, ? super String, ? super Function1<? super Boolean, Unit>, Unit> get() { return provide(); }

    public static Function4<? super Context, ? super String, ? super String, ? super Function1<? super Boolean, Unit>, Unit> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideLoginLauncher());
    }
}
