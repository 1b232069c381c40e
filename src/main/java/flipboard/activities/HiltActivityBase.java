/*
 * Supplies the Hilt plumbing for an AppCompatActivity: it lazily creates an
 * ActivityComponentManager, exposes its generated component, and injects base dependencies through
 * BaseActivityInjector when the context becomes available. onCreate binds the manager's
 * SavedStateHandleHolder and gives it the default view-model creation extras when the holder
 * reports itself invalid, while onDestroy clears that holder. View-model creation is routed
 * through Hilt's activity factory.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

abstract class HiltActivityBase extends AppCompatActivity
    implements dagger.hilt.internal.GeneratedComponentManagerHolder {
  /**
   * Lock used only for the one-time creation inside componentManager.
   */
  private final Object componentLock = new Object();

  /**
   * Volatile so the double-checked creation in componentManager publishes a fully built object.
   */
  private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

  /**
   * Null until onCreate runs, which is why onDestroy checks it before clearing.
   */
  private SavedStateHandleHolder componentHolder;

  private boolean injected = false;

  HiltActivityBase() {
    super();
    registerInjector();
  }

  private void registerInjector() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  private void initComponentHolder() {
    componentHolder = componentManager().getSavedStateHandleHolder();
    if (componentHolder.isInvalid()) {
      componentHolder.setExtras(getDefaultViewModelCreationExtras());
    }
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  /**
   * Returns the component manager, creating it on first use. This method is final; override
   * {@link #createComponentManager()} to customize the component manager.
   */
  public final dagger.hilt.android.internal.managers.ActivityComponentManager componentManager() {
    // The unsynchronized first check skips locking once the manager exists; the second check under
    // the lock stops two racing threads from each creating a manager.
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Creates a new component manager for this Activity. Subclasses can override this method to
   * provide their own component manager implementation.
   */
  protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
    return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
  }

  protected void inject() {
    // Returns early after the first run, so the context listener and any direct call together
    // inject only once.
    if (injected) {
      return;
    }
    injected = true;
    ((BaseActivityInjector) generatedComponent()).injectBase(((FlipboardActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)));
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Passes the superclass's default factory to Hilt's activity factory, which uses it as its
    // delegate.
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initComponentHolder();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (componentHolder != null) {
      componentHolder.clear();
    }
  }
}
