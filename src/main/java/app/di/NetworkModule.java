package app.di;

import app.flap.FlapApi;

import magazines.MagazineRepository;

/**
 * Builder module of the app component for the magazine notification subscriptions.
 */
public final class NetworkModule {
    public MagazineRepository provideMagazineRepository(FlapApi flapApi) {
        return new MagazineRepository(flapApi);
    }
}
