package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import flipboard.io.RequestLogger;

public final class IoModule implements BindingFactory {
    /**
     * Binds the RequestLogger that InterceptorModule and ServiceModule both take as input.
     */
    public static RequestLogger provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideRequestLogger());
    }
}
