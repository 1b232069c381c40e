package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.jvm.functions.Function1;

public final class StringPairModule implements Factory {
    @Override public Function1<String, String> get() { return provide(); }

    /**
     * Binds a lookup from a service id to the profile image URL of the user's account on that service.
     */
    public static Function1<String, String> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideServiceUserId());
    }
}
