package flipboard.app;

import android.app.Application;
import android.content.Context;

import ads2.HelpshiftSupport;
import ads2.UserCommsManager;
import app.di.BaseApplication;
import app.di.ComscoreHelper;
import app.di.LocaleOverrideManager;

import flipboard.service.FlipboardManager;
import flipboard.service.InstallReferrerHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ud.PreferenceUtils;

/**
 * The application. BaseApplication injects the manager and the error handler before onCreate
 * runs; onCreate then installs the error handler on this application.
 */
public class FlipboardApplication extends BaseApplication {
    public FlipboardManager appManager;

    public Function1<Application, Unit> errorHandler;

    /** The system locale is recorded and a saved locale override (the developer tools' dialog, then a restart) applied. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleOverrideManager.applyLocaleOverride(base,
                PreferenceUtils.INSTANCE.getPrefs(base, PreferenceUtils.PrefFile.flipboard_settings), true));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        errorHandler.invoke(this);
        // Audience measurement and the support chat start with the app
        ComscoreHelper.INSTANCE.start(this);
        HelpshiftSupport.INSTANCE.initialize(this);
        // The app's own tips, then every user comm the server has
        UserCommsManager.INSTANCE.loadCache(this);
        UserCommsManager.INSTANCE.fetchAll();
        // Once, after the first activity: the Play install referrer attributes the install.
        InstallReferrerHelper.INSTANCE.readInstallReferrer(this);
    }
}
