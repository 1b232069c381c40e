package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import bn.d_2;
import bn.e_2;

import um.a_2;

import ym.f_2;

import dialog.ComposeModalDialog;

/** A fragment that is hooked up with Hilt dependency injection. */
public abstract class HiltBaseFragment extends ComposeModalDialog implements bn.c_2 {
  private ContextWrapper contextWrapper;

  /**
   * Volatile so the instance published by the double-checked lock in getComponentManager is seen
   * by other threads.
   */
  private volatile f_2 componentManager;

  private boolean injected = false;
  private final Object componentLock = new Object();
  private boolean injectedOnce = false;

  /**
   * Sets up the contextWrapper once. Called from {@link #getContext()} and the onAttach methods.
   */
  private void ensureInjected() {
    // The wrapper is created once. Later calls keep it even if the base context changes.
    if (contextWrapper == null) {
      contextWrapper = f_2.b(super.getContext(), this);
      injected = a_2.a(super.getContext());
    }
  }

  public final f_2 getComponentManager() {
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
   * Creates the {@link f_2}.
   *
   * <p>Override to provide custom {@link f_2}.
   */
  protected f_2 createComponentManager() {
    return new f_2(this);
  }

  protected void inject() {
    // Both onAttach overloads call inject, and this flag makes the body run only once per
    // fragment.
    if (!injectedOnce) {
      injectedOnce = true;
      Object testInjectHelper = w();
      ((ItemCallback) testInjectHelper)
          .onItemChosen(
              (MagazineInfoDialog)
                  e_2.a(this));
    }
  }

  @Override
  public Context getContext() {
    // Before attach this returns null unless injection already ran. After that it always returns
    // the wrapper.
    if (super.getContext() == null && !injected) {
      return null;
    }
    ensureInjected();
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return xm.a_2.b(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ensureInjected();
    inject();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    // Inflated views get a cloned inflater built from the wrapped context.
    return inflater.cloneInContext(f_2.c(inflater, /* fragment= */ this));
  }

  @Override
  public final Object w() {
    return getComponentManager().w();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper tmpContext = contextWrapper;
    // A re-attach must come from the same activity that the existing wrapper was built on.
    d_2.c(tmpContext == null || f_2.d(tmpContext) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    ensureInjected();
    inject();
  }
}
