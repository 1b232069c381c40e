package flipboard.app;

import android.app.Application;

import app.di.BaseApplication;

import flipboard.service.FlipboardManager;
import flipboard.service.InstallReferrerHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The application. BaseApplication injects the manager and the error handler before onCreate
 * runs; onCreate then installs the error handler on this application.
 */
public class FlipboardApplication extends BaseApplication {
    public FlipboardManager appManager;

    public Function1<Application, Unit> errorHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        errorHandler.invoke(this);
        // Once, after the first activity: the Play install referrer attributes the install.
        InstallReferrerHelper.INSTANCE.readInstallReferrer(this);
    }
}
