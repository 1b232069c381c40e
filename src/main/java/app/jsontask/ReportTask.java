/*
 * Task that turns its payload into a string on the background thread. Back on the main thread, it
 * passes that string and the ttl to the listener of every tracker whose id is in keys, and then
 * notifies the owner. Unlike UploadTask, it sends the report even when the string is empty.
 */
package app.jsontask;

import ak.Tracker;
import ck.SdkManager;

import java.util.HashSet;

import org.json.JSONObject;

public class ReportTask extends SyncTask {
  // 🔨 CONSTRUCTOR =====================
  public ReportTask(
    Payload2 input,
    HashSet<String> keys,
    JSONObject json,
    long ttl
  ) {
    super(input, keys, json, ttl);
  }

  // 💡 PRIVATE METHODS =====================
  private void dispatchReport(String res) {
    final SdkManager manager = SdkManager.getInstance();
    // With no SdkManager instance, nothing is dispatched, but the owner is still notified
    // afterwards.
    if (manager != null) {
      for (Tracker t : manager.getTrackers()) {
        if (keys.contains(t.getId())) {
          t.getListener().onReport(res, ttl);
        }
      }
    }
  }

  @Override protected void onPostExecute(String s) {
    dispatchReport(s);
    super.onPostExecute(s);
  }

  // ⚙  Async  CLASS METHODS ============
  @Override
  protected String doInBackground(Object... args) {
    return payload.toString();
  }
}
