package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.jvm.functions.Function1;

public final class StringPairModule implements Factory {
    @Override public Function1<String, String> get() { return provide(); }

    /**
     * Binds a lookup that maps one string to a service user id string.
     */
    public static Function1<String, String> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideServiceUserId());
    }
}
