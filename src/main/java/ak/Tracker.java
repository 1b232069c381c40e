package ak;

/**
 * A tracker registered with the SdkManager: its id, and the listener that receives the results
 * of the queued report and upload tasks meant for it.
 */
public interface Tracker {
  String getId();

  Listener getListener();

  interface Listener {
    void onReport(String report, long ttl);

    void onUpload(String upload, long ttl);
  }
}
