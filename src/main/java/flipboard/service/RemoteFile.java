/*
 * Keeps a local copy of one named file, downloading it through the config provider when the copy
 * is missing or older than the refetch interval, and falling back to a bundled asset when nothing
 * has been downloaded. A successful fetch streams the body to a ".new" file, renames it over the
 * local copy and stores the response's ETag and Last-Modified in shared preferences, which are
 * sent back as conditional headers next time. The bytes are then read and handed to every
 * registered listener, and a ready event is posted. The ready flag is shared across threads:
 * setReady wakes threads blocked in awaitReady. Failed fetches or reads schedule at most one
 * pending retry on the shared timer, which calls fetchIfStale again.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.util.Pair;

import io.reactivex.rxjava3.functions.Predicate;

import flipboard.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import androidx.collection.ArrayMap;

import okio.Okio;
import okio.Sink;

import observers.EmptyConsumer;
import reactive.EventBus;

import retrofit2.Response;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import text.FileNameEncoder;

public class RemoteFile {
    static final Logger log = FlipboardManager.getInstance().getLogger();

    /**
     * Maps file names to asset paths shipped with the app; readBytes reads these only when no
     * downloaded copy exists, and updateLocalFile counts a bundled name as ready at once.
     */
    private static final Map<String, String> bundledFiles = new ArrayMap<>();
    static {
        bundledFiles.put("config.json", "config/config.json");
        bundledFiles.put("dynamicStrings.json", "config/dynamicStrings.json");
        bundledFiles.put("services.json", "config/services.json");
        bundledFiles.put("briefing-category-map-v2.json", "briefing-category-map.json");
    }

    /**
     * Set by updateLocalFile; its modification time is the freshness clock that fetch compares
     * with the refetch interval.
     */
    private File localFile;
    private EventBus<RemoteFile> readySubject = new EventBus<>();
    final String fileName;
    /**
     * True once some readable copy (download or bundled) exists; changed only through setReady so
     * that waiters in awaitReady are woken.
     */
    boolean ready;
    /**
     * The single pending retry, or null; read and written under this object's monitor.
     */
    TimerTask retryTask;
    /**
     * Kept free of duplicates by addListener and walked from the end by notifyListeners.
     */
    final List<RemoteFileListener> listeners = new ArrayList<>();

    public interface RemoteFileListener {
        /**
         * fromRemote is true only for bytes just downloaded; an IOException thrown here makes the
         * caller delete the local copy and schedule a retry.
         */
        void onData(String fileName, byte[] data, boolean fromRemote) throws IOException;
        void onError2(String message);
    }

    RemoteFile(String fileName) {
        this.fileName = fileName;
        // Sets localFile and the initial ready state before any fetch runs.
        updateLocalFile();
    }

    /**
     * Deletes the local copy of the remote file on IO error, so it can be downloaded again.
     */
    private void removeLocalCopy(IOException e) {
        Logger.mainLogger.warning("Removing local copy of remote %s: exception=%E", fileName, e);
        // Clearing ready makes the next fetch download the file even if the refetch interval has
        // not yet passed.
        setReady(false);
        localFile.delete();
        // A two-second retry; scheduleRetry drops it if another retry is already pending.
        scheduleRetry(2000L);
    }

    /**
     * Downloads only when connected, cellular is not blocked, and the file is either not ready or
     * stale; otherwise a forced call re-delivers the local bytes instead.
     */
    private void fetch(final boolean force) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        boolean networkAvailable = flipboardManager.getNetworkManager().isConnected();
        boolean cellularBlocked = flipboardManager.getNetworkManager().isCellularBlocked();
        long refetchDurationMillis = flipboardManager.getRefetchDurationMillis();

        // in this case refetch at most once a day
        if (FlipboardManager.getInstance().getNetworkManager().isMetered()) {
            // On a metered network the interval is raised to at least 86,400,000 ms: a 900,000 ms
            // setting becomes one day, a two-day setting stays two days.
            refetchDurationMillis = Math.max(refetchDurationMillis, 86400000L);
        }

        // File.lastModified() is 0 when the file does not exist, so the elapsed time is huge and a
        // missing copy always counts as stale.
        boolean needsFetch = (System.currentTimeMillis() - localFile.lastModified()) >= refetchDurationMillis;

        // Only forceFetch and reload pass force, so only they get listeners notified (with
        // fromRemote false) when no download happens.
        if (!(networkAvailable && !cellularBlocked && (!ready || needsFetch))) {
            // Instead of fetching, notify the listeners that the file is ready.
            if (force) {
                log.info("not fetching %s: ready=%s", fileName, ready, Boolean.TRUE);
                notifyListeners(false);
                publishReady();
            }
            return;
        }

        // Both values are null unless a local file exists, so a missing copy is requested without
        // validators.
        Pair<String, String> cacheHeaders = getCacheHeaders();
        String eTag = cacheHeaders.first;
        String lastModified = cacheHeaders.second;

        FlipboardManager.getInstance().getConfigProvider().fetchFile(fileName, eTag, lastModified)
            .filter(new Predicate<Response<ResponseBody>>() {
                @Override
                public boolean test(Response<ResponseBody> response) {
                    // handleResponse returns true only after a 200 body was written to disk; a 304
                    // or a write failure returns false so onNext does not run, while 418 and other
                    // statuses throw an Error instead.
                    return handleResponse(response.code(), response.body(), response.headers(), RemoteFile.this);
                }
            })
            .subscribe(new EmptyConsumer<Response<ResponseBody>>() {
                @Override
                public void onNext(Response<ResponseBody> response) {
                    // Success
                    log.debug("%s: ready", fileName);
                    notifyListeners(true);
                    publishReady();
                }

                @Override
                public void onError(Throwable e) {
                    // Failure
                    log.info("failed to load %s: %s", fileName, e.getMessage());
                    // Retries after 60 s when an older copy is already usable, after 5 s when
                    // nothing is ready yet.
                    scheduleRetry(ready ? 60000L : 5000L);
                }
            });
    }

    /**
     * Writes the data from a completed HTTP response. Returns false if nothing new was written
     * or if any errors occur writing.
     */
    public static boolean handleResponse(int responseCode, ResponseBody responseBody, Headers responseHeaders, RemoteFile remoteFile) {
        File localFile = remoteFile.getFile();
        // The download goes to a sibling such as "abc_1.new" so the existing copy stays whole
        // until the body is fully written.
        File temp = new File(localFile.toString() + ".new");
        try {
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // mark what we have as "fresh" so we don't re-fetch until after the usual time interval has elapsed
                localFile.setLastModified(System.currentTimeMillis());
                // A file that was already ready has already been delivered; otherwise listeners
                // get the existing bytes now, and returning false keeps onNext from firing.
                if (!remoteFile.isReady()) {
                    remoteFile.notifyListeners(false);
                    remoteFile.publishReady();
                }
            } else if (responseCode == 418) {
                // Status 418 carries its reason in the X-Flipboard-Reason header, which becomes
                // the Error message, with a default when the header is missing.
                String siteDownMessage = responseHeaders.get("X-Flipboard-Reason");
                if (siteDownMessage == null) {
                    siteDownMessage = "service down for maintenance";
                }
                throw new Error(siteDownMessage);

            } else if (responseCode != HttpURLConnection.HTTP_OK || responseBody == null) {
                // Any other non-200 status, or a 200 without a body, is raised as an Error whose
                // message includes the body's description when there is one.
                String message = "unexpected http response";
                if (responseBody != null) {
                    message += ": " + responseBody.toString();
                }
                throw new Error(message);

            } else {
                Sink output = Okio.sink(temp);
                try {
                    responseBody.source().readAll(output);
                } finally {
                    output.close();
                }
                // The old copy is removed first because File.renameTo behaviour when the target
                // exists depends on the platform.
                if (localFile.exists()) {
                    localFile.delete();
                }
                if (!temp.renameTo(localFile)) {
                    throw new Error("couldn't rename " + temp + " to " + localFile);
                }

                // These stored validators feed getCacheHeaders on the next fetch; a header absent
                // from this response removes the old stored value instead of leaving it behind.
                SharedPreferences.Editor prefsEd = FlipboardManager.getInstance().getPrefs().edit();
                final String lastModified = responseHeaders.get("Last-Modified");
                if (lastModified != null) {
                    prefsEd.putString(remoteFile.getLastModifiedKey(), lastModified);
                } else {
                    prefsEd.remove(remoteFile.getLastModifiedKey());
                }
                final String eTag = responseHeaders.get("Etag");
                if (eTag != null) {
                    prefsEd.putString(remoteFile.getETagKey(), eTag);
                } else {
                    prefsEd.remove(remoteFile.getETagKey());
                }
                prefsEd.apply();

                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // A write or read failure uses the same 60 s / 5 s retry delays as a failed request.
            remoteFile.scheduleRetry(remoteFile.isReady() ? 60000L : 5000L);
            return false;
        } finally {
            // The body is closed on every path, including the Error throws.
            if (responseBody != null) {
                responseBody.close();
            }
        }

        // Reached only after a 304.
        return false;
    }

    /**
     * Delivers the current bytes to one listener; a missing copy is reported through onError2, and
     * a listener IOException deletes the local copy.
     */
    private void deliverLocal(RemoteFileListener listener, boolean fromRemote) {
        try {
            byte[] data = readBytes();
            if (data != null) {
                setReady(true);
                listener.onData(fileName, data, fromRemote);
            } else {
                listener.onError2("missing local file for: " + fileName);
            }
        } catch (IOException e) {
            removeLocalCopy(e);
        }
    }

    /**
     * Synchronized so it pairs with wait in awaitReady; waiters are woken only on an actual
     * change.
     */
    private synchronized void setReady(boolean value) {
        if (ready != value) {
            ready = value;
            notifyAll();
        }
    }

    void addListener(RemoteFileListener listener) {
        // Adding the same listener twice keeps one entry, and a listener added after the file is
        // ready receives the current bytes at once with fromRemote false.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (ready) {
            deliverLocal(listener, false);
        }
    }

    public void fetchIfStale() {
        fetch(false);
    }

    public void forceFetch() {
        // With ready cleared, fetch downloads whenever the network allows it, whatever the file's
        // age.
        setReady(false);
        fetch(true);
    }

    public void reload() {
        // The local path is recomputed first, so a changed URL for this file name takes effect
        // before fetching.
        updateLocalFile();
        fetch(true);
    }

    public String getLastModifiedKey() {
        return "LastModified-" + fileName;
    }

    public File getFile() {
        return localFile;
    }

    public Observable<RemoteFile> getReadyEvents() {
        return readySubject.events();
    }

    public Pair<String, String> getCacheHeaders() {
        String eTag = getETagKey();
        String lastModifiedKey = getLastModifiedKey();
        String eTagValue = null, lastModifiedValue = null;
        boolean shouldUseCacheHeaders = getFile().exists();
        if (shouldUseCacheHeaders) {
            eTagValue = FlipboardManager.getInstance().getPrefs().getString(eTag, null);
            lastModifiedValue = FlipboardManager.getInstance().getPrefs().getString(lastModifiedKey, null);
        }
        return new Pair<>(eTagValue, lastModifiedValue);
    }

    public String getETagKey() {
        return "ETag-" + fileName;
    }

    boolean isBundled() {
        return bundledFiles.containsKey(fileName);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Prefers the downloaded copy over the bundled asset; returns null when neither exists or
     * reading fails.
     */
    public byte[] readBytes() {
        try {
            InputStream in = null;
            if (localFile.exists()) {
                log.info("Reading from downloaded version for " + fileName);
                in = new FileInputStream(localFile);
            } else if (bundledFiles.containsKey(fileName)) {
                // Fall back to the bundled asset if there's no downloaded copy.
                log.info("Reading bundled version for " + fileName);
                in = FlipboardManager.getInstance().getAssets2().open(bundledFiles.get(fileName));
            }
    
            if (in != null) {
                // The buffer is sized from available(), and readFully fills exactly that many
                // bytes.
                byte[] bytes = new byte[in.available()];
                try {
                    DataInputStream din = new DataInputStream(in);
                    din.readFully(bytes);
                } finally {
                    in.close();
                }
                return bytes;
            }
    
            log.warning("failed to load %s", fileName);
            return null;
        } catch (IOException e) {
            log.warning("failed to load %s", fileName);
            return null;
        }
    }

    /**
     * Notify all registered listeners of new or fresh data.
     * @param fromRemote true if the data is from the server
     */
    void notifyListeners(boolean fromRemote) {
        // A failed read becomes one error message sent to every listener instead of data.
        byte[] data = readBytes();
        String error = null;

        if (data == null) {
            error = "failed to load file: " + fileName;
        }

        try {
            setReady(true);
            int len = listeners.size();
            // Counting down from size, so the most recently added listener is called first.
            while (len-- > 0) {
                RemoteFileListener listener = listeners.get(len);
                if (error != null) {
                    listener.onError2(error);
                } else {
                    listener.onData(fileName, data, fromRemote);
                }
            }

        } catch (IOException e) {
            // The first listener IOException stops the loop; the local copy is deleted and a retry
            // is scheduled.
            removeLocalCopy(e);
        }
    }

    void publishReady() {
        setReady(true);
        // Waiters in awaitReady are woken before the ready event reaches subscribers of
        // getReadyEvents.
        readySubject.post(this);
    }

    public void removeListener(RemoteFileListener listener) {
        listeners.remove(listener);
    }

    /**
     * Schedules a single call to {@link #fetchIfStale()} to happen after delayMs.
     * Doesn't schedule a new call if there is already one pending.
     */
    synchronized void scheduleRetry(long delayMs) {
        // No retry is scheduled at all while cellular data is blocked.
        if (FlipboardManager.getInstance().getNetworkManager().isCellularBlocked()) {
            return;
        }

        if (retryTask == null) {
            retryTask = new TimerTask() {
                @Override
                public void run() {
                    // The slot is cleared only after fetchIfStale returns, under the same lock
                    // that scheduleRetry uses.
                    fetchIfStale();
                    synchronized (RemoteFile.this) {
                        retryTask = null;
                    }
                }
            };
            FlipboardManager.getInstance().getTimer().schedule(retryTask, delayMs);
        }
    }

    void updateLocalFile() {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        String urlString = flipboardManager.getSharedStorage().getUrl(fileName);
        // The local name is the encoded URL for this file name plus "_1", inside the shared
        // directory.
        this.localFile = new File(flipboardManager.getSharedDir(), FileNameEncoder.encode(urlString) + "_1");
        setReady(localFile.exists() || isBundled());
    }

    /**
     * Waits until the file is ready or the given absolute time in milliseconds has passed.
     */
    public synchronized void awaitReady(long deadlineMs) throws InterruptedException {
        // deadlineMs is absolute: with a deadline 5,000 ms from now this waits at most about 5,000
        // ms, rechecking after every wake-up, and returns quietly on timeout even if still not
        // ready.
        long now = System.currentTimeMillis();
        while (now < deadlineMs && !ready) {
            wait(deadlineMs - now);
            now = System.currentTimeMillis();
        }
    }
}
