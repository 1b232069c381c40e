/*
 * Task whose background step only reports a null result to its payload.
 */
package app.jsontask;

public class NullTask extends QueuedTask {

  public NullTask(Payload2 input) {
    super(input);
  }

  @Override
  protected String doInBackground(Object... args) {
    input.onResult(null);
    return null;
  }
}
