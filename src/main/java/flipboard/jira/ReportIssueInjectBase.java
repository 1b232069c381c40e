package flipboard.jira;

import android.content.Context;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class ReportIssueInjectBase extends JiraActivity {
  ReportIssueInjectBase() {
    super();
    // Registered in the constructor so inject() fires when the context becomes available.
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

  private boolean injected = false;

  @Override
  protected void inject() {
    if (injected) {
      return;
    }
    // Set before injecting, so repeat inject() calls on this instance do nothing.
    injected = true;
    ((JiraInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((ReportIssueActivity) UnsafeCasts.unsafeCast(this));
  }
}
