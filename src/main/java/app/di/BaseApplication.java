package app.di;

import android.app.Application;

import appcontext.AppContextModule;

import flipboard.app.FlipboardApplication;

import generated.Casts;
import generated.ComponentHolder;

import managers.AppComponentManager;
import managers.ComponentSource;

public abstract class BaseApplication extends Application implements ComponentHolder {
    private final AppComponentManager component;
    private boolean injected = false;

    public BaseApplication() {
        // Each get() builds a new component whose context module holds this application.
        this.component = new AppComponentManager(new ComponentSource() {
            @Override
            public Object get() {
                return DaggerAppComponent.builder()
                        .appContextModule(new AppContextModule(BaseApplication.this))
                        .build();
            }
        });
    }

    public final AppComponentManager getComponent() {
        return this.component;
    }

    // Injects the application only once, before its onCreate work runs.
    protected void injectIfNeeded() {
        if (!this.injected) {
            // Set before inject, so a throwing or reentrant inject never runs twice.
            this.injected = true;
            ((AppInjector) generatedComponent())
                    .inject((FlipboardApplication) Casts.cast(this));
        }
    }

    @Override
    public void onCreate() {
        // Injection precedes super.onCreate so members are set before framework and subclass work.
        injectIfNeeded();
        super.onCreate();
    }

    @Override
    public final Object generatedComponent() {
        return this.getComponent().componentInstance();
    }
}
