package flipboard.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import ym.g_2;

abstract class HiltActivityBase extends AppCompatActivity
    implements bn.c_2 {
  private final Object componentLock = new Object();

  /**
   * Volatile so the double-checked creation in getComponentManager publishes a fully built object.
   */
  private volatile ym.a_2 componentManager;

  private g_2 componentHolder;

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
    // Depends on the component manager. It runs from onCreate and is released in onDestroy.
    componentHolder = getComponentManager().b();
    if (componentHolder.b()) {
      componentHolder.c(getDefaultViewModelCreationExtras());
    }
  }

  @Override
  public final Object w() {
    return getComponentManager().w();
  }

  /**
   * Returns the component manager, creating it on first use. This method is final; override
   * {@link #createComponentManager()} to customize the component manager.
   */
  public final ym.a_2 getComponentManager() {
    // The unlocked check skips locking once set. The locked recheck stops two threads from each
    // creating one.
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
  protected ym.a_2 createComponentManager() {
    return new ym.a_2(this);
  }

  protected void inject() {
    if (injected) {
      return;
    }
    // Set before injecting, so a repeated call from the context listener does nothing.
    injected = true;
    ((BaseActivityInjector) w()).injectBase(((FlipboardActivity) bn.e_2.a(this)));
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return xm.a_2.a(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initComponentHolder();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only assigned in onCreate, so it is checked before release.
    if (componentHolder != null) {
      componentHolder.a();
    }
  }
}
