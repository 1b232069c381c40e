package ck;

import ak.Tracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered trackers. The list is live: trackers added to it receive the results of
 * tasks queued afterwards.
 */
public class SdkManager {
  private static SdkManager instance;

  private final List<Tracker> trackers = new CopyOnWriteArrayList<>();

  public static synchronized SdkManager getInstance() {
    if (instance == null) {
      instance = new SdkManager();
    }
    return instance;
  }

  public List<Tracker> getTrackers() {
    return trackers;
  }
}
