package app.cache;

/**
 * Outcome callback for a load; a failure carries the exception that caused it.
 */
public interface LoadListener {
    void onSuccess();
    void onFailure(Exception error);
}
