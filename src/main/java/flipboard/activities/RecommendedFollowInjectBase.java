/*
 * Injects dependencies into a RecommendedFollowActivity once its context is available. The
 * constructor registers a listener that calls inject, which takes the generated component from
 * this activity, casts it to RecommendedFollowInjector and passes the activity in.
 */
package flipboard.activities;

import android.content.Context;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class RecommendedFollowInjectBase extends FlipboardActivity {
  RecommendedFollowInjectBase() {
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
  private boolean injected6 = false;

  @Override
  protected void inject() {
    if (injected6) {
      return;
    }
    injected6 = true;
    ((RecommendedFollowInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((RecommendedFollowActivity) UnsafeCasts.unsafeCast(this));
  }
}
