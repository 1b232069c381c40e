/*
 * Injects dependencies into a DetailActivity once its context is available. The constructor
 * registers a listener that calls inject, which takes the generated component from this activity,
 * casts it to DetailInjector and passes the activity in.
 */
package flipboard.activities;

import android.content.Context;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class DetailInjectBase extends FlipboardActivity {
  DetailInjectBase() {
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
   * once.
   */
  private boolean injected3 = false;

  @Override
  protected void inject() {
    if (injected3) {
      return;
    }
    injected3 = true;
    ((DetailInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((DetailActivity) UnsafeCasts.unsafeCast(this));
  }
}
