/*
 * Task that, on the background thread, checks its payload against the input's JSON with
 * RequestHelper.areEqual. When they differ, it passes the payload to input.onResult and returns
 * the payload's string. On the main thread, a non-empty string goes, with the ttl, to the onUpload
 * listener of each tracker whose id is in keys, and the owner is then notified either way.
 */
package app.jsontask;

import ak.Tracker;
import ck.SdkManager;
import fk.RequestHelper;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class UploadTask extends SyncTask {


  // 🔨 CONSTRUCTOR =====================
  public UploadTask(
    Payload2 input,
    HashSet<String> keys,
    JSONObject json,
    long ttl
  ) {
    super(input, keys, json, ttl);
  }

  // 💡 PRIVATE METHODS =====================
  private void dispatchUpload(String res) {
    final SdkManager manager = SdkManager.getInstance();
    if (manager != null) {
      for (Tracker t : manager.getTrackers()) {
        if (keys.contains(t.getId())) {
          t.getListener().onUpload(res, ttl);
        }
      }
    }
  }

  @Override protected void onPostExecute(String s) {
    // TextUtils.isEmpty is true for both null and "", so an unchanged payload produces no upload
    // callbacks.
    if (!TextUtils.isEmpty(s)) {
      dispatchUpload(s);
    }
    super.onPostExecute(s);
  }

  // ⚙  Async  CLASS METHODS ============
  @Override
  protected String doInBackground(Object... args) {
    final boolean success =
      RequestHelper.areEqual(payload, input.getJson());
    if (success) return null; // a null result skips dispatch in onPostExecute
    // Called on the background thread before the string is returned, so the input sees the new
    // payload before any tracker does.
    input.onResult(payload);
    return payload.toString();
  }
}
