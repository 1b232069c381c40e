/*
 * Base for JSON tasks that run as AsyncTasks on an executor the caller supplies. Each task holds a
 * Payload2 that supplies input and takes results, and after the background work finishes,
 * onPostExecute tells the Listener set with setOwner so a queue can start the next task.
 */
package app.jsontask;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class QueuedTask extends AsyncTask<Object, Void, String> {
  protected final Payload2 input;
  private Listener owner;
  // ⚙  INTERFACES =====================

  public interface Payload2 {
    JSONObject getJson();
    void onResult(JSONObject json);
  }
  public interface Listener {
    void onFinished(QueuedTask task);
  }

  // 🔨 CONSTRUCTORS =====================
  public QueuedTask(Payload2 input) {
    this.input = input;
  }

  // 💡 PUBLIC METHODS =====================
  public void setOwner(Listener owner) {
    this.owner = owner;
  }

  /**
   * Subclasses that override this must call super, or the owner is never told and a queue waiting
   * on it stalls.
   */
  @Override protected void onPostExecute(String s) {
    if (owner != null) {
      owner.onFinished(this);
    }
  }

  /**
   * Starts the task with no arguments. An AsyncTask can be executed only once, so each instance
   * can be passed here one time only.
   */
  public void runOn(ThreadPoolExecutor executor) {
    this.executeOnExecutor(executor);
  }
}
