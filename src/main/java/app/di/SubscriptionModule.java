package app.di;

import customfeed.BoardRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.flap.FlapApi;

public final class SubscriptionModule implements Factory {
    /**
     * Builds BoardRepository from the given FlapApi via provideProfileService on
     * AppModule.instance.
     */
    public static BoardRepository provide(FlapApi api) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideProfileService(api));
    }
}
