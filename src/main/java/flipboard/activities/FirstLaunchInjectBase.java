/*
 * Injects dependencies into a FirstLaunchCoverActivity once its context is available. The
 * constructor registers a listener that calls inject, which takes the generated component from
 * this activity, casts it to FirstLaunchInjector and passes the activity in.
 */
package flipboard.activities;

import android.content.Context;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class FirstLaunchInjectBase extends FlipboardActivity {
  FirstLaunchInjectBase() {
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

  /**
   * Set before injecting, so any later call to inject returns at once and injection runs at most
   * once per instance.
   */
  private boolean injected4 = false;

  @Override
  protected void inject() {
    if (injected4) {
      return;
    }
    injected4 = true;
    ((FirstLaunchInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((FirstLaunchCoverActivity) UnsafeCasts.unsafeCast(this));
  }
}
