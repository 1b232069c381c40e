/*
 * Application base that defers building the app component until it is first requested and injects
 * the application before Application.onCreate runs. The constructor only registers a supplier with
 * Hilt's ApplicationComponentManager; generatedComponent() asks the manager, which calls that
 * supplier to build DaggerAppComponent around an ApplicationContextModule wrapping this
 * application. injectIfNeeded casts the component to AppInjector and injects this object as a
 * FlipboardApplication, so the runtime instance must be that subclass.
 */
package app.di;

import android.app.Application;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

import flipboard.app.FlipboardApplication;

import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;

public abstract class BaseApplication extends Application implements GeneratedComponentManagerHolder {
    private final ApplicationComponentManager component;
    private boolean injected = false;

    public BaseApplication() {
        this.component = new ApplicationComponentManager(new ComponentSupplier() {
            @Override
            public Object get() {
                return DaggerAppComponent.builder()
                        .applicationModule(new ApplicationContextModule(BaseApplication.this))
                        .build();
            }
        });
    }

    public final ApplicationComponentManager componentManager() {
        return this.component;
    }

    // Injects the application only once, before its onCreate work runs.
    protected void injectIfNeeded() {
        // The flag is set before injecting, so a re-entrant call made during inject() returns
        // without injecting twice.
        if (!this.injected) {
            this.injected = true;
            ((AppInjector) generatedComponent())
                    .inject((FlipboardApplication) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onCreate() {
        injectIfNeeded();
        super.onCreate();
    }

    @Override
    public final Object generatedComponent() {
        return this.componentManager().generatedComponent();
    }
}
