package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.flipboard.branch.BranchProvider;

import flipboard.io.RequestLogger;
import flipboard.service.FlipboardManager;

import app.identity.UserRepository;

import java.util.List;

import net.HttpInterceptor;

public final class ServiceModule implements Factory {
    /**
     * Builds FlipboardManager from context, logger, the interceptor list, the Branch provider and the
     * user repository; ApplicationSetter.setService can store it on the application.
     */
    public static FlipboardManager provide(Context context, RequestLogger logger, List<HttpInterceptor> interceptors, BranchProvider branch, UserRepository userRepository) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideAccountService(context, logger, interceptors, branch, userRepository));
    }
}
