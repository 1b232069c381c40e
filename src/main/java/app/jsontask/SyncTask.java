/*
 * Base for tasks that carry a payload, a set of tracker ids and a ttl. The id set is copied, but
 * the payload is not.
 */
package app.jsontask;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class SyncTask extends QueuedTask {
  protected final HashSet<String> keys;
  protected final long ttl;
  protected final JSONObject payload;

  public SyncTask(Payload2 input, HashSet<String> keys, JSONObject payload, long ttl) {
    super(input);
    // The copy keeps later changes to the caller's set from changing which trackers this task
    // reaches.
    this.keys = new HashSet<>(keys);
    this.payload = payload;
    this.ttl = ttl;
  }
}
