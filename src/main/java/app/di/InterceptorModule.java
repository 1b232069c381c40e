package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import flipboard.io.RequestLogger;

import net.HttpInterceptor;

public final class InterceptorModule implements BindingFactory {
    /**
     * Builds the logging interceptor around the given RequestLogger via AppModule.instance.
     */
    public static HttpInterceptor provide(RequestLogger logger) {
        return ProvisionChecks.requireProvided(AppModule.instance.provideLoggingInterceptor(logger));
    }
}
