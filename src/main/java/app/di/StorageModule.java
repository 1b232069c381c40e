package app.di;

import app.flap.FlapApi;

import com.flipboard.share.ShareRepository;

/**
 * Builder module of the app component for sharing items and sections.
 */
public final class StorageModule {
    public ShareRepository provideShareRepository(FlapApi flapApi) {
        return new ShareRepository(flapApi);
    }
}
