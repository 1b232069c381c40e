package app.di;

import android.content.Context;

import inject.BindingFactory;
import inject.ProvisionChecks;

import com.flipboard.branch.BranchProvider;

import flipboard.io.RequestLogger;
import flipboard.service.AppManager;

import app.identity.UserRepository;

import java.util.List;

import net.HttpInterceptor;

public final class ServiceModule implements BindingFactory {
    /**
     * Builds AppManager from context, logger, the interceptor list, the Branch provider and the
     * user repository; ApplicationSetter.setService can store it on the application.
     */
    public static AppManager provide(Context context, RequestLogger logger, List<HttpInterceptor> interceptors, BranchProvider branch, UserRepository userRepository) {
        return ProvisionChecks.requireProvided(AppModule.instance.provideAccountService(context, logger, interceptors, branch, userRepository));
    }
}
