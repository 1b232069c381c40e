/*
 * Injects dependencies into a TopicPickerActivity once its context is available. The constructor
 * registers a listener that calls inject, which takes the generated component from this activity,
 * casts it to TopicPickerInjector and passes the activity in.
 */
package flipboard.activities;

import android.content.Context;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class TopicPickerInjectBase extends FlipboardActivity {
  TopicPickerInjectBase() {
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
  private boolean injected8 = false;

  @Override
  protected void inject() {
    if (injected8) {
      return;
    }
    injected8 = true;
    ((TopicPickerInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((TopicPickerActivity) UnsafeCasts.unsafeCast(this));
  }
}
