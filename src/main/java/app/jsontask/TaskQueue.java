/*
 * Runs queued tasks one at a time, in the order they were enqueued, on a single-thread executor.
 * enqueue makes the queue each task's owner and starts the task only when none is running. When a
 * task finishes, onFinished clears current and starts the next pending task, so enqueueing A and
 * then B runs B only after A's onPostExecute.
 */
package app.jsontask;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskQueue implements QueuedTask.Listener {
  private QueuedTask current;
  private final BlockingQueue<Runnable> queue;
  private final ThreadPoolExecutor executor;
  private final ArrayDeque<QueuedTask> pending;

  public TaskQueue() {
    current = null;
    pending = new ArrayDeque<>();
    queue = new LinkedBlockingQueue<>();
    // One core thread and at most one thread, so even the executor itself never runs two tasks at
    // once.
    executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, queue);
  }

  private void startNext() {
    current = pending.poll();
    if (current != null) {
      current.runOn(executor);
    }
  }

  @Override public void onFinished(QueuedTask task) {
    // Cleared before startNext, so an empty pending deque leaves the queue idle and the next
    // enqueue starts immediately.
    current = null;
    startNext();
  }

  public void enqueue(QueuedTask task) {
    task.setOwner(this);
    pending.add(task);
    if (current == null) {
      startNext();
    }
  }
}
