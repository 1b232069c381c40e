/*
 * Assembles FlipboardManager from five injected inputs: a Context, the RequestLogger, a list of
 * OkHttp interceptors, the BranchProvider and the UserRepository. get() resolves each provider and
 * hands the values to provide(), which delegates to AppModule.instance.provideAccountService and
 * null-checks the result.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.flipboard.branch.BranchProvider;

import flipboard.io.RequestLogger;
import flipboard.service.FlipboardManager;

import app.identity.UserRepository;

import java.util.List;

import okhttp3.Interceptor;

public final class ServiceModule implements Factory {
    private final dagger.internal.Provider<Context> contextProvider;
    private final dagger.internal.Provider<RequestLogger> loggerProvider;
    private final dagger.internal.Provider<List<Interceptor>> interceptorsProvider;
    private final dagger.internal.Provider<BranchProvider> branchProvider;
    private final dagger.internal.Provider<UserRepository> userRepositoryProvider;
    /**
     * Each field holds a provider, not a value, so nothing is resolved until get() runs; the
     * constructor's argument order must match these five fields exactly.
     */
    public ServiceModule(dagger.internal.Provider<Context> contextProvider, dagger.internal.Provider<RequestLogger> loggerProvider, dagger.internal.Provider<List<Interceptor>> interceptorsProvider, dagger.internal.Provider<BranchProvider> branchProvider, dagger.internal.Provider<UserRepository> userRepositoryProvider) { this.contextProvider = contextProvider; this.loggerProvider = loggerProvider; this.interceptorsProvider = interceptorsProvider; this.branchProvider = branchProvider; this.userRepositoryProvider = userRepositoryProvider; }
    /**
     * Every call resolves all five providers again, in the same order as provide()'s parameters,
     * so a provider that returns new objects yields new inputs per call.
     */
    @Override public FlipboardManager get() { return provide(contextProvider.get(), loggerProvider.get(), interceptorsProvider.get(), branchProvider.get(), userRepositoryProvider.get()); }

    /**
     * Builds FlipboardManager from context, logger, the interceptor list, the Branch provider and the
     * user repository; ApplicationSetter.setService can store it on the application.
     */
    public static FlipboardManager provide(Context context, RequestLogger logger, List<Interceptor> interceptors, BranchProvider branch, UserRepository userRepository) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideAccountService(context, logger, interceptors, branch, userRepository));
    }
}
