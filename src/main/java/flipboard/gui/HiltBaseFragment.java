/*
 * Connects a ComposeModalDialog fragment to Hilt. The component manager is created lazily, once,
 * under a lock, and getContext and the layout inflater hand out Hilt context wrappers. Both
 * onAttach variants build the wrapper before calling inject. inject runs once per instance: it
 * casts the generated component to ItemCallback and passes this fragment, cast to
 * MagazineInfoDialog, to onItemChosen.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

import dagger.hilt.android.flags.FragmentGetContextFix;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dialog.ComposeModalDialog;

/** A fragment that is hooked up with Hilt dependency injection. */
public abstract class HiltBaseFragment extends ComposeModalDialog implements dagger.hilt.internal.GeneratedComponentManagerHolder {
  /**
   * Built on first use from the base context and then kept; onAttach(Activity) checks its activity
   * against the new one.
   */
  private ContextWrapper contextWrapper;

  /**
   * Volatile so the instance published by the double-checked lock in componentManager is seen
   * by other threads.
   */
  private volatile FragmentComponentManager componentManager;

  /**
   * Holds the FragmentGetContextFix flag, read when the wrapper is built; while it is false,
   * getContext returns null once the base fragment has no context.
   */
  private boolean injected = false;
  private final Object componentLock = new Object();
  /**
   * Guards inject so that a second attach does not call the component again.
   */
  private boolean injectedOnce = false;

  /**
   * Sets up the contextWrapper once. Called from {@link #getContext()} and the onAttach methods.
   */
  private void ensureInjected() {
    // Only the first call builds the wrapper; later calls keep it even if super.getContext
    // changes.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      injected = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  public final FragmentComponentManager componentManager() {
    // The outer null check skips the lock on the common path, and the inner one stops two threads
    // from both creating a manager.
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
   * Creates the {@link FragmentComponentManager}.
   *
   * <p>Override to provide custom {@link FragmentComponentManager}.
   */
  protected FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  protected void inject() {
    if (!injectedOnce) {
      injectedOnce = true;
      Object testInjectHelper = generatedComponent();
      ((ItemCallback) testInjectHelper)
          .onItemChosen(
              (MagazineInfoDialog)
                  UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public Context getContext() {
    // After detach, super.getContext is null: with the flag false this returns null, and with it
    // true a wrapper is returned instead.
    if (super.getContext() == null && !injected) {
      return null;
    }
    ensureInjected();
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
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
    // The inflater is cloned with a Hilt wrapper so that views inflated for this fragment get the
    // injected context.
    return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, /* fragment= */ this));
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper tmpContext = contextWrapper;
    // Fails when a wrapper already exists for a different activity, as happens when the fragment
    // is reattached elsewhere.
    Preconditions.checkState(tmpContext == null || FragmentComponentManager.findActivity(tmpContext) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    ensureInjected();
    inject();
  }
}
