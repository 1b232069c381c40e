package app.ads;

import dagger.internal.Factory;

public final class TimelineCacheModule implements Factory<AdsRepository> {
    @Override public AdsRepository get() { return provide(); }

    /**
     * A new AdsRepository; the component holds it once (DoubleCheck) and injects it into DetailActivity.
     */
    public static AdsRepository provide() {
        return new AdsRepository();
    }
}
