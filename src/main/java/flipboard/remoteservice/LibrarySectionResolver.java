/*
 * Looks up a section id in the remote JSON map "externalLibraryFeeds.json". The key is built from
 * the library category, the platform country code in lowercase and the feed type. Returns null on
 * bad input, when the file is not ready or has no data, or when the key is absent.
 */
package flipboard.remoteservice;

import flipboard.json.JsonUtils;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteFile;
import flipboard.util.Logger;

import text.MapUtils;

import java.util.Locale;
import java.util.Map;

public class LibrarySectionResolver {

    /**
     * Retrieve section id from remote watchfile
     */
    public static String findSectionId(String apiLibraryCategory, Locale platformLocale, FLFeedItemContentProvider.FeedType sectionType) {

        // An empty category or a missing locale returns null before any remote file is touched.
        if (apiLibraryCategory == null || apiLibraryCategory.length() == 0 || platformLocale == null) {
            Logger.log(Logger.LogLevel.ERROR, "Get section id null. Either categoryId is null/empty or locale is none");
            return null;
        }

        RemoteFile externalLibraryWatchFile = FlipboardManager.getInstance().getOrCreateConfig("externalLibraryFeeds.json");
        // fetchIfStale may not finish at once; if the file is not ready afterwards, this call
        // returns null rather than waiting.
        externalLibraryWatchFile.fetchIfStale();
        if (externalLibraryWatchFile.isReady()) {
            byte[] data = externalLibraryWatchFile.readBytes();
            if (data != null) {
                Map sectionsPerLibraryCategory = JsonUtils.fromBytes(data, Map.class);
                String locale = platformLocale.getCountry().toLowerCase(Locale.US);
                // A locale without a country maps to "unknown", so such devices share one key.
                locale = locale.length() == 0 ? "unknown" : locale;
                // Example: category "news", a US locale and a feed type whose toString is "Latest"
                // give the key "news_us_latest".
                String key = apiLibraryCategory + "_" + locale + "_" + sectionType.toString().toLowerCase(Locale.US);
                // Returns null when the map has no entry for the key.
                String result = MapUtils.getString(sectionsPerLibraryCategory, key, null);
                Logger.log(Logger.LogLevel.DEBUG, "Found section for API lib [Key: %s] [result: %s]", key, result);
                return result;
            } else {
                Logger.log(Logger.LogLevel.ERROR, "Feeds file was supposed to be ready, but it had no data");
                return null;
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "Get section id null. WatchFile not ready");
            return null;
        }
    }
}
