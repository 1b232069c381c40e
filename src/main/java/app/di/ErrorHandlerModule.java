package app.di;

import android.app.Application;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import text.FeatureFlags;

/**
 * The error handler FlipboardApplication installs in onCreate: errors no RxJava subscriber takes go
 * to the error reporter as non-fatal, and the application's lifecycle is tracked so reports tell
 * whether the app was in the foreground.
 */
public final class ErrorHandlerModule {
    private ErrorHandlerModule() {
    }

    public static Function1<Application, Unit> provide() {
        return application -> {
            FeatureFlags.INSTANCE.register(application);
            RxJavaPlugins.setErrorHandler(throwable -> ImageLoaderModule.provide().reportError(throwable, "undelivered"));
            return Unit.INSTANCE;
        };
    }

    /** Handled exceptions (with what the app was doing) go to the same error reporter. */
    public static logging.CrashLogger crashLogger() {
        return (throwable, message) -> ImageLoaderModule.provide().reportError(throwable, message);
    }
}
