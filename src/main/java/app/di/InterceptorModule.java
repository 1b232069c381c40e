/*
 * Wraps an injected RequestLogger into an OkHttp Interceptor through
 * AppModule.instance.provideLoggingInterceptor.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import flipboard.io.RequestLogger;

import okhttp3.Interceptor;

public final class InterceptorModule implements Factory {
    private final dagger.internal.Provider<RequestLogger> loggerProvider;
    public InterceptorModule(dagger.internal.Provider<RequestLogger> loggerProvider) { this.loggerProvider = loggerProvider; }
    /**
     * The logger is fetched from its provider on each get(), and a null interceptor fails with
     * NullPointerException.
     */
    @Override public Interceptor get() { return provide(loggerProvider.get()); }

    public static Interceptor provide(RequestLogger logger) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideLoggingInterceptor(logger));
    }
}
