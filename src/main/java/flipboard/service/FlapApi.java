/*
 * Builds URLs for the flap web service and runs requests against it off the caller's thread. Each
 * request type stores its arguments in fields inside an enqueue method, then calls execute.
 * execute hands the request to the RxJava IO scheduler, where run builds a URL with buildUrl,
 * makes a blocking OkHttp call and reports the outcome. Several request types share
 * executeRequest, which counts only an HTTP 200 with a JSON "success" flag of true as success and
 * passes the parsed map or the server's "errormessage" to a Callback. RetryingRequest repeats a
 * fetch on 5xx responses and reports through overridable hooks instead of a Callback. The public
 * helper methods each create one request and enqueue it.
 */
package flipboard.service;

import android.content.Context;

import flipboard.abtest.ExperimentManager;
import flipboard.json.JsonUtils;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.SectionListResult;
import flipboard.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ads2.AppRestarter;
import app.di.LocaleOverrideManager;
import observers.EmptyConsumer;
import text.ColorUtils;
import text.FileNameEncoder;
import text.MapUtils;
import text.PageKeyEncoder;
import text.StringFormatter;
import ngl.NglSettings;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Headers;

/**
 * Builds URLs for the flap service and runs web service requests against it on a background scheduler.
 */

public class FlapApi {
    /**
     * Used only to look up the User-Agent string when RetryingRequest builds its headers.
     */
    final Context context;
    public final String clientId;
    /**
     * Read once from FlapBaseUrlSettings in the constructor. buildUrl and getUrl start with it;
     * buildBaseUrl does not.
     */
    private String host;
    /**
     * Supplies the udid and tuuid query values that buildUrl and buildBaseUrl put in every URL.
     */
    private final FlipboardManager session;
    public static final Logger LOG = Logger.create("flap");

    /**
     * Base of every request. An enqueue method assigns the fields and then calls execute, and run
     * reads those fields on an IO thread. Fields must therefore be assigned before execute is
     * called, or run may see stale or null values.
     */
    public abstract static class FlapRequest {
        /**
         * Passed to buildUrl by subclasses; a null account puts uid "0" into the URL.
         */
        final UserData account;

        protected FlapRequest(UserData account) {
            this(account, false);
        }

        protected FlapRequest(UserData account, boolean postedToNetwork) {
            this.account = account;
        }

        /**
         * Returns at once. Observable.just(this) with subscribeOn(Schedulers.io()) emits this
         * request on an IO worker thread, and onNext calls run there, so the blocking network call
         * never runs on the caller's thread.
         */
        public void execute() {
            io.reactivex.rxjava3.core.Observable.just(this)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .subscribe(new EmptyConsumer<FlapRequest>() {
                        @Override
                        public void onNext(FlapRequest flapRequest) {
                            FlapRequest.this.run();
                        }
                    });
        }

        /**
         * Runs on the IO scheduler thread and may block on network I/O.
         */
        protected abstract void run();
    }

    /**
     * The request's run method invokes both methods directly, so they execute on the background IO
     * thread, not on the thread that enqueued the request.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        /**
         * The message can be null when the server's JSON reply has no "errormessage" entry.
         */
        void onError(String errorMessage);
    }

    FlapApi(Context context) {
        session = FlipboardManager.getInstance2();
        this.context = context;
        clientId = FlipboardManager.getInstance2().getDeviceType();
        host = FlapBaseUrlSettings.getBaseUrl();
    }

    /**
     * appends a variable lenth args of values to an existing StringBuilder
     *
     * @param s    StringBuilder instance
     * @param args args consists of the name/value pairings, values are url encoded
     * @return an encoded url resource
     */
    private String appendParams(StringBuilder s, Object... args) {
        // Reads args as name/value pairs. A Boolean in the name position guards the next pair:
        // FALSE skips the next name and value (i += 2), and TRUE is dropped so the next two items
        // form the pair. For example, ("a", 1, false, "b", 2) appends only &a=1.
        int i = 0;
        while (i < args.length) {
            Object name = args[i++];
            if (name instanceof Boolean) {
                if (Boolean.FALSE.equals(name)) {
                    i += 2;
                    continue;
                }
                name = args[i++];
            }
            Object value = args[i++];
            // A null value drops the whole pair; no bare "name=" is written.
            if (value == null) {
                continue;
            }

            // Arrays and Lists expand into one &name=value per element, so ("email", [x, y]) gives
            // &email=x&email=y, and an empty one adds nothing. Values are encoded with
            // PageKeyEncoder; names are appended as given.
            if (value instanceof Object[]) {
                for (Object arrayValue : (Object[]) value) {
                    s.append("&");
                    s.append(name);
                    s.append('=');
                    s.append(PageKeyEncoder.encode(arrayValue.toString()));
                }
            } else if (value instanceof List) {
                for (Object listValue : (List) value) {
                    s.append("&");
                    s.append(name);
                    s.append('=');
                    s.append(PageKeyEncoder.encode(listValue.toString()));
                }
            } else {
                s.append("&");
                s.append(name);
                s.append('=');
                s.append(PageKeyEncoder.encode(value.toString()));
            }
        }

        // Returns everything in the builder, including the base URL the caller wrote before this
        // call.
        return s.toString();
    }

    /**
     * build a flap url that can be used for authenticated requests
     *
     * @param resource the path resource
     * @param account  account whose uid goes into the url, may be null
     * @param args     flap args appended as url encoded query parameters
     * @return url
     */
    public String buildUrl(String resource, UserData account, Object... args) {
        String locale = LocaleOverrideManager.getCurrentLocale();
        String contentGuideLocale = ContentGuideManager.getContentGuideLocale();
        String jobid = FlipboardManager.getInstance2().getNetworkManager().getJobId();
        String supportedLocale = Locale.getDefault().getLanguage();
        // The app parameter is "briefingplus" when the manager reports isBoxer, otherwise
        // "flipboard".
        String apptype = FlipboardManager.getInstance2().isBoxer() ? "briefingplus" : "flipboard";

        StringBuilder s = new StringBuilder(128);
        s.append(host);
        s.append(resource);
        s.append("/");

        // The same id appears in the path and as userid. For example, a null account with resource
        // "/v1/social/read" gives host + "/v1/social/read/0?userid=0&...".
        String id = String.valueOf(account == null ? "0" : account.uid);
        s.append(id);

        // udid, tuuid and ver are inserted without encoding, while device, both languages and the
        // content-guide locale are encoded. screensize is formatted to one decimal place.
        s.append(StringFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s"
                , id, session.getUdid(), session.getTuuid(), FlipboardManager.getInstance2().getConfigProvider().getAppVersion()
                , PageKeyEncoder.encode(FlipboardManager.getInstance2().getConfigProvider().getDevice())
                , PageKeyEncoder.encode(supportedLocale)
                , PageKeyEncoder.encode(locale)
                , FlipboardManager.getInstance2().getScreenDiagonal()
                , PageKeyEncoder.encode(contentGuideLocale)
                , apptype));

        // jobid is appended without encoding.
        s.append(String.format("&jobid=%s", jobid));

        if (NglSettings.INSTANCE.isScrollMode()) {
            s.append("&variant=ngl");
        }

        // Caller args follow the fixed parameters, each pair prefixed with "&".
        return appendParams(s, args);
    }

    /**
     * FlapRequest that fetches a url and retries it on server errors.
     */
    public abstract class RetryingRequest extends FlapRequest {
        /**
         * When true, the Content-Type and ab_test headers are left off, while User-Agent is still
         * set. fetchUrl sets this before enqueueing.
         */
        public boolean useRawHeaders = false;
        /**
         * Only when true is a 200 body parsed and passed to onResponse. When false, a 200 response
         * calls neither onResponse nor onFailure.
         */
        private final boolean include;

        RetryingRequest(UserData account, boolean include) {
            super(account);
            this.include = include;
        }

        @Override
        protected void run() {
            boolean retry;
            // attemptNumber is raised before each request, so the first request sees 2, and only
            // the first two responses with a code in [500, 600) retry. That caps a call at three
            // requests, with waits of 1000 ms and then 2000 ms.
            int attemptNumber = 1;
            int sleepInterval = 1000;
            // Read once per run, so every retry requests the same URL.
            String url = getUrl();
            try {

                do {
                    FlapApi.LOG.info("URL %s", url);
                    attemptNumber++;
                    retry = false;
                    // A new builder each attempt, so headers from an earlier attempt never carry
                    // over.
                    Request.Builder request = FlipboardManager.getInstance2().getNetworkManager().newRequestBuilder().url(url);
                    if (!useRawHeaders) {
                        request.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                        Headers.Builder abTestingHeaders = new Headers.Builder();
                        String abExperiments = ExperimentManager.getClientExperiments();
                        if (!MapUtils.isNullOrEmpty(abExperiments)) {
                            // Each comma-separated experiment becomes its own ab_test header.
                            // addHeader keeps every value, whereas header would keep only the
                            // last.
                            for (String experiment : abExperiments.split(",")) {
                                abTestingHeaders.add("ab_test", experiment);
                            }
                            Headers abHeaders = abTestingHeaders.build();
                            for (int h = 0; h < abHeaders.size(); h++) {
                                request.addHeader(abHeaders.name(h), abHeaders.value(h));
                            }
                        }
                    }

                    // Only the first element of the pair from getUserAgent is used. When it is
                    // null, no User-Agent header is set here.
                    String userAgent = (String) ColorUtils.getUserAgent(context).first;
                    if (userAgent != null) {
                        request.header("User-Agent", AppRestarter.formatUserAgent(userAgent));
                    }

                    Response response = FlipboardManager.getInstance2().getNetworkManager().getHttpClient().newCall(request.build()).execute();
                    try {
                        // Tracing three 503 replies: attempts 2 and 3 retry after 1000 and 2000
                        // ms. The third reply sees attemptNumber 4, falls to the non-200 branch
                        // and ends in onFailure.
                        if (response.code() >= 500 && response.code() < 600 && attemptNumber <= 3) {
                            FlapApi.LOG.warning("RETRY attempt %s after %s ms: %s", attemptNumber, sleepInterval, url);
                            try {
                                Thread.sleep(sleepInterval);
                                // The doubling happens only after a full sleep. If sleep throws,
                                // the next wait keeps the same length.
                                sleepInterval *= 2;
                            } catch (Throwable t) {
                                Logger.main.logThrowable(t);
                            } // keep retrying no matter what
                            retry = true;
                        } else if (response.code() != 200) {
                            onFailure("Unexpected response: " + response.message());
                        } else if (include) {
                            // check that server returned a json object
                            FlintObject userGroup = JsonUtils.fromJson(FlipboardManager.getInstance2().getNetworkManager().readResponseBody(response), FlintObject.class);

                            if (userGroup != null) {
                                onResponse(userGroup);
                            } else {
                                onFailure("Unexpected null response from " + url);
                            }
                        }
                    } finally {
                        // Closed on every path, including a retry, before the next request is
                        // made.
                        response.close();
                    }
                } while (retry);
            } catch (Exception e) {
                LOG.error(e);
                onFailure("unexpected exception: " + e);
            }
        }

        protected abstract String getUrl();

        /**
         * Default no-op hooks. Subclasses override them, and they are called on the IO thread.
         */
        protected void onFailure(String errorMsg) {
        }

        protected void onResponse(FlintObject response) {
        }
    }

    /**
     * Built with include false, so a 200 body is never parsed and onResponse is never called.
     */
    public class UrlRequest extends RetryingRequest {
        String url;

        UrlRequest(UserData account) {
            super(account, false);
        }

        @Override
        protected String getUrl() {
            return url;
        }

        public UrlRequest enqueue(String uri) {
            // Assigned before execute so that getUrl on the IO thread returns this value.
            url = uri;
            super.execute();
            return this;
        }

    }

    // Utility methods for common web service requests

    public void markItemsRead(UserData account, final String sectionid, String service, Collection<FeedItem> items,
                              Callback<Map<String, Object>> callback) {
        // An empty collection sends no request and never calls the callback; items must be
        // non-null because size is called on it.
        if (items.size() > 0) {
            new MarkItemsRequest(account).enqueueRead(sectionid, service, items, callback);
        }
    }

    public void markItemsUnread(UserData account, final String sectionid, Collection<FeedItem> items,
                                Callback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            new MarkItemsRequest(account).enqueueUnread(sectionid, items, callback);
        }
    }

    /**
     * Unlike the other requests, the item ids travel in a form-encoded POST body, not in the query
     * string.
     */
    private class MarkItemsRequest extends FlapRequest {
        String sectionid;
        String service;
        String action;
        Callback<Map<String, Object>> callback;
        Collection<FeedItem> items;

        MarkItemsRequest(UserData account) {
            super(account);
        }

        @Override
        protected void run() {
            // For unread the service field stays null, so appendParams omits it and only sectionid
            // is added.
            String url = buildUrl("/v1/social/" + action, account, "sectionid", sectionid, "service", this.service);

            StringBuilder builder = new StringBuilder();
            // Two items with ids a and b give the body "oid=a&oid=b". Each id is encoded, and "&"
            // is added only between entries.
            if (items != null) {
                for (FeedItem item : items) {
                    if (builder.length() > 0) {
                        builder.append("&");
                    }

                    builder.append("oid=");
                    builder.append(PageKeyEncoder.encode(item.getId()));
                }
            }
            String postObject = builder.toString();

            LOG.info("flap.%s: url=%s?%s", action, url, postObject);

            try {
                Response response = FlipboardManager.getInstance2().getNetworkManager().getHttpClient().newCall(FlipboardManager.getInstance2().getNetworkManager()
                        .newRequestBuilder()
                        .url(url)
                        .post(RequestBody.create(postObject.getBytes(), MediaType.get("application/x-www-form-urlencoded;charset=UTF-8")))
                        .build()).execute();

                // On this path the response is closed here; the 200 path hands it to
                // readResponseBody instead.
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    Map<String, Object> result = JsonUtils.fromJson(FlipboardManager.getInstance2().getNetworkManager().readResponseBody(response), Map.class);
                    if (result != null) {
                        // A missing "success" key counts as false, so a reply without it goes to
                        // onError with the server's errormessage or null.
                        if (MapUtils.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(MapUtils.getString(result, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                callback.onError(e.getMessage());
            } finally {
                // Dropping the callback after the single run releases the caller's object.
                callback = null;
            }
        }

        /**
         * The fields are assigned before execute because run reads them on the IO thread.
         */
        public void enqueueRead(String sectionid, String service, Collection<FeedItem> items,
                                Callback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionid = sectionid;
            this.service = service;
            this.items = items;
            this.callback = callback;
            super.execute();
        }

        public void enqueueUnread(String sectionid, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionid = sectionid;
            this.items = items;
            this.callback = callback;
            super.execute();
        }
    }

    public void enqueueFetchSuggestedFollows(String serviceUserId, String pageKey, SuggestedFollowsType type,
                                             boolean show_staff_picks, String service, Callback<Map<String, Object>> callback) {
        FlipboardManager session = FlipboardManager.getInstance2();
        // The request always runs as the current session user, not a caller-chosen account.
        new FollowListRequest(session.getUser()).enqueue(serviceUserId, pageKey, type, show_staff_picks, service, callback);
    }

    public void fetchSuggestedFollowsFromEmail(String serviceUserId, List<String> friendEmailHashes, String service, Callback<Map<String, Object>> callback) {
        FlipboardManager session = FlipboardManager.getInstance2();
        new FollowListRequest(session.getUser()).enqueueFromEmail(serviceUserId, friendEmailHashes, service, callback);
    }

    private class FollowListRequest extends FlapRequest {
        public String serviceUserId;
        public List<String> emails;
        public SuggestedFollowsType type;
        public String pageKey;
        Callback<Map<String, Object>> callback;
        /**
         * Default service, kept unless enqueue receives a non-empty one.
         */
        public String service = "flipboard";
        public boolean showStaffPicks;

        FollowListRequest(UserData account) {
            super(account);
        }

        @Override
        protected void run() {
            // When emails is null, encodedEmails stays null and the "email" pair is dropped from
            // the URL. Each address is lowercased and suffixed with "friend" before
            // FileNameEncoder is applied.
            List<String> encodedEmails = null;
            if (emails != null) {
                encodedEmails = new ArrayList<String>();
                for (String email : emails) {
                    encodedEmails.add(FileNameEncoder.encode(email.toLowerCase() + "friend"));
                }
            }

            // type.endpoint is the resource path. showStaffPicks is always included as "true" or
            // "false", and a null pageKey is dropped.
            String url = buildUrl(type.endpoint, account, "pageKey", pageKey, "service", service,
                    "serviceUserid", serviceUserId, "email", encodedEmails,
                    "showStaffPicks", showStaffPicks);
            LOG.info("flap.followList: url=%s", url);
            executeRequest(callback, url, this);
        }

        void enqueue(String serviceUserId, String pageKey, SuggestedFollowsType type,
                     boolean show_staff_picks, String service, Callback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.pageKey = pageKey;
            this.type = type;
            showStaffPicks = show_staff_picks;
            // A null or empty service keeps the "flipboard" default.
            if (!MapUtils.isNullOrEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            super.execute();
        }

        void enqueueFromEmail(String serviceUserId, List<String> emails, String service, Callback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.emails = emails;
            // pageKey stays null and showStaffPicks stays false, so the URL carries
            // showStaffPicks=false and no pageKey.
            this.type = SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            if (!MapUtils.isNullOrEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            super.execute();
        }
    }

    /**
     * Fixes the result type to SectionListResult for SectionListRequest.
     */
    public interface SectionListCallback extends Callback<SectionListResult> {
    }

    /**
     * Each constant carries the resource path that FollowListRequest passes to buildUrl.
     */
    public enum SuggestedFollowsType {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        SuggestedFollowsType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    public void setMagazineCover(UserData account, String magazineid, FeedItem coverItem, Callback<Map<String, Object>> callback) {
        new EditMagazineCoverRequest(account).enqueue(magazineid, coverItem, callback);
    }

    private class EditMagazineCoverRequest extends FlapRequest {
        private String magazineid;
        private FeedItem coverItem;
        Callback<Map<String, Object>> callback;

        EditMagazineCoverRequest(UserData account) {
            super(account);
        }

        @Override
        protected void run() {
            String url;

            // With no cover item the request sends key=coverItemId&value= to clear the cover; the
            // empty string is not null, so appendParams keeps it.
            if (coverItem == null) {
                url = buildUrl("/v1/curator/editMagazine", account, "target", magazineid, "key", "coverItemId", "value", "");
            } else {
                String coverImageUrl = coverItem.getImageUrl();
                // The two Boolean guards decide the pairs. With an image URL the query is target,
                // key=coverItemId, key=imageURL, value=<id>, value=<imageUrl>. Without one it is
                // target, key=coverItemId, value=<id>.
                url = buildUrl("/v1/curator/editMagazine", account, "target", magazineid,
                        "key", "coverItemId", coverImageUrl != null,
                        "key", "imageURL", "value", coverItem.getId(), coverImageUrl != null,
                        "value", coverImageUrl);
            }

            LOG.info("flap.editMagazine: url=%s", url);
            executeRequest(callback, url, this);
        }

        public EditMagazineCoverRequest enqueue(String magazineid, FeedItem coverItem, Callback<Map<String, Object>> callback) {
            // The title is logged only when an item with a title is given; a null coverItem is
            // allowed and means clearing the cover.
            if (coverItem != null && coverItem.getTitle() != null) {
                LOG.info("promoting item %s to cover of magazine %s", coverItem.getTitle(), magazineid);
            }
            this.magazineid = magazineid;
            this.coverItem = coverItem;
            this.callback = callback;
            super.execute();
            return this;
        }

    }

    public void fetchSectionList(UserData account, ConfigService service, String pageKey, SectionListCallback callback) {
        // The service's subsectionMethodName becomes the path, and run prefixes it with "/".
        new SectionListRequest(account).enqueue(service.subsectionMethodName, pageKey, callback);
    }

    private class SectionListRequest extends FlapRequest {
        String path;
        String pageKey;
        SectionListCallback callback;

        SectionListRequest(UserData account) {
            super(account);
        }

        @Override
        protected void run() {
            // A path of "lists" gives the resource "/lists" with the account uid appended by
            // buildUrl.
            String url = buildUrl("/" + path, account, "pageKey", pageKey);
            LOG.info("flap.lists: url=%s", url);

            try {
                Response response = FlipboardManager.getInstance2().getNetworkManager().getHttpClient().newCall(FlipboardManager.getInstance2().getNetworkManager()
                        .newRequestBuilder()
                        .url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                        .build()).execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    // The parsed result goes straight to onSuccess. There is no "success" flag
                    // check here, unlike executeRequest.
                    SectionListResult result = JsonUtils.fromJson(FlipboardManager.getInstance2().getNetworkManager().readResponseBody(response), SectionListResult.class);
                    callback.onSuccess(result);
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                // Dropping the callback after the single run releases the caller's object.
                callback = null;
            }
        }

        public SectionListRequest enqueue(String path, String pageKey, SectionListCallback callback) {
            this.path = path;
            this.pageKey = pageKey;
            this.callback = callback;
            super.execute();
            return this;
        }
    }

    /**
     * Public so callers of deleteMagazine can hold the returned, already enqueued request.
     */
    public class DeleteMagazineRequest extends FlapRequest {
        private String magazineid;
        Callback<Map<String, Object>> callback;

        DeleteMagazineRequest(UserData account) {
            super(account);
        }

        @Override
        protected void run() {
            String url = buildUrl("/v1/curator/destroyMagazine", account, "target", magazineid);
            LOG.info("flap.deleteMagazine: url=%s", url);
            executeRequest(callback, url, this);
        }

        /**
         * The callback must be non-null, since executeRequest calls it on every outcome.
         */
        public DeleteMagazineRequest enqueue(String magazineid, Callback<Map<String, Object>> callback) {
            LOG.info("deleting magazine %s", magazineid);

            this.magazineid = magazineid;
            this.callback = callback;
            super.execute();
            return this;
        }
    }

    public DeleteMagazineRequest deleteMagazine(UserData userData, String magazineid, Callback<Map<String, Object>> callback) {
        return new DeleteMagazineRequest(userData).enqueue(magazineid, callback);
    }

    public class RemoveItemFromMagazineRequest extends FlapRequest {
        private String magazineid;
        private String oid;
        private String url;
        Callback<Map<String, Object>> callback;

        RemoveItemFromMagazineRequest(UserData account) {
            super(account);
        }

        @Override
        protected void run() {
            // A null source URL (item.getSourceURL) drops the "url" pair, leaving only oid and
            // target.
            String flapUrl = buildUrl("/v1/social/destroy", account, "url", url, "oid", oid, "target", magazineid);
            LOG.info("flap.removeItemFromMagazine: url=%s", flapUrl);
            executeRequest(callback, flapUrl, this);
        }

        /**
         * item must be non-null. Its id and source URL are copied here on the caller's thread, so
         * later changes to the item do not affect the request.
         */
        public RemoveItemFromMagazineRequest enqueue(String magazineid, FeedItem item, Callback<Map<String, Object>> callback) {
            LOG.info("Removin item %s from magazine %s", item.getTitle(), magazineid);
            this.magazineid = magazineid;
            oid = item.getId();
            url = item.getSourceURL();
            this.callback = callback;
            super.execute();
            return this;
        }
    }

    public RemoveItemFromMagazineRequest removeItemFromMagazine(UserData account, String magazineid, FeedItem item,
                                                                Callback<Map<String, Object>> callback) {
        return new RemoveItemFromMagazineRequest(account).enqueue(magazineid, item, callback);
    }

    private class RemoveContributorRequest extends FlapRequest {
        private String magazineid;
        private String contributorId;
        Callback<Map<String, Object>> callback;

        RemoveContributorRequest(UserData account) {
            super(account);
        }

        @Override
        protected void run() {
            String url = buildUrl("/v1/curator/removeContributor", account, "target", magazineid, "contributorid", contributorId);
            LOG.info("flap.removeContributor: url=%s", url);
            executeRequest(callback, url, this);
        }

        public RemoveContributorRequest enqueue(String magazineid, String contributorId, Callback<Map<String, Object>> callback) {
            LOG.info("remove contributor %s from %s", contributorId, magazineid);
            this.magazineid = magazineid;
            this.callback = callback;
            this.contributorId = contributorId;
            super.execute();
            return this;
        }
    }

    public void removeContributor(String magazineid, String contributorId, Callback<Map<String, Object>> callback) {
        // Runs as the current session user.
        new RemoveContributorRequest(FlipboardManager.getInstance2().getUser()).enqueue(magazineid, contributorId, callback);
    }

    /**
     * The only request here that accepts a null callback; each callback use is null-checked.
     */
    private class RemoveServiceRequest extends FlapRequest {
        String service;
        Callback<Map<String, Object>> callback;

        RemoveServiceRequest(UserData account) {
            super(account);
        }

        @Override
        protected void run() {
            String url = buildUrl("/v1/flipboard/removeService", account, "service", service);
            LOG.info("Flap removeService: %s", url);
            try {
                Response response = FlipboardManager.getInstance2().getNetworkManager().getHttpClient().newCall(FlipboardManager.getInstance2().getNetworkManager()
                        .newRequestBuilder()
                        .url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                        .build()).execute();
                // With a null callback the response is still fetched and then closed.
                if (callback != null) {
                    if (response.code() != 200) {
                        callback.onError("Unexpected response from flap: " + response.message());
                    } else {
                        Map<String, Object> result = JsonUtils.fromJson(FlipboardManager.getInstance2().getNetworkManager().readResponseBody(response), Map.class);
                        if (result != null) {
                            if (MapUtils.getBoolean(result, "success", false)) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(MapUtils.getString(result, "errormessage", null));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    }
                }
                // Closed after any callback, on both the 200 and non-200 paths.
                response.close();
            } catch (IOException e) {
                LOG.error(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                // Clearing the callback after the run releases the caller's object.
                callback = null;
            }
        }

        public RemoveServiceRequest enqueue(String service, Callback<Map<String, Object>> callback) {
            this.service = service;
            this.callback = callback;
            super.execute();
            return this;
        }
    }

    public void removeService(UserData account, String service, Callback<Map<String, Object>> callback) {
        new RemoveServiceRequest(account).enqueue(service, callback);
    }


    /** The url of a static file on the server, the one ConfigHolder.fetchFile loads. */
    public String getUrl(String fileName) {
        // Adds no query parameters and does not encode fileName.
        return host + "/v1/static/" + fileName;
    }

    /**
     * The URL is fetched exactly as given, not passed through buildUrl. The returned request is
     * already enqueued.
     */
    public UrlRequest fetchUrl(UserData account, String url) {
        UrlRequest request = new UrlRequest(account);
        request.useRawHeaders = true;
        return request.enqueue(url);
    }


    /**
     * Joins resource, device language, override locale and app version with "-". For example,
     * resource "feed" with "en" and "en_US" gives "feed-en-en_US-" followed by the version, so a
     * change in locale or version yields a different key.
     */
    public String buildCacheKey(String resource) {
        String locale = LocaleOverrideManager.getCurrentLocale();
        return resource +
                "-" +
                Locale.getDefault().getLanguage() +
                "-" +
                locale +
                "-" +
                FlipboardManager.getInstance2().getConfigProvider().getAppVersion();
    }

    public String buildLoginUrl(UserData loginFbAccount, String service, String token) {
        // service must be non-null because concat is called on it. Service "svc" gives
        // loginService=svc&svc_host=<token>.
        return buildUrl("/v1/users/services", loginFbAccount, "loginService", service, service.concat("_host"), token);
    }

    public String buildSubscribeUrl(UserData account, String service) {
        // The Boolean true is in value position, so it is appended as subscribe=true.
        return buildUrl("/v1/users/services", account, "loginService", service, "subscribe", true);
    }

    /**
     * Prefixes path instead of host, and has no account id in the path and no locale_cg, app or
     * jobid parameters. account must be non-null because it is dereferenced.
     */
    public String buildBaseUrl(String path, UserData account, Object... args) {
        StringBuilder s = new StringBuilder(128);
        s.append(path);

        String locale = LocaleOverrideManager.getCurrentLocale();
        String supportedLocale = Locale.getDefault().getLanguage();
        s.append(StringFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f"
                , session.getUdid(), session.getTuuid()
                , FlipboardManager.getInstance2().getConfigProvider().getAppVersion()
                , PageKeyEncoder.encode(FlipboardManager.getInstance2().getConfigProvider().getDevice())
                , PageKeyEncoder.encode(supportedLocale)
                , PageKeyEncoder.encode(locale)
                , FlipboardManager.getInstance2().getScreenDiagonal()));

        // userid is added only for accounts that do not need a flipboard account.
        if (!account.needsFlipboardAccount()) {
            s.append("&userid=");
            s.append(account.uid);
        }

        return appendParams(s, args);
    }

    void executeRequest(final Callback<Map<String, Object>> callback, final String url, FlapRequest request) {
        executeRequest(callback, url, request, false);
    }

    /**
     * Runs synchronously on the calling thread, which for every caller here is a request's IO
     * thread. callback must be non-null.
     */
    void executeRequest(final Callback<Map<String, Object>> callback, final String url, FlapRequest request, boolean useGzipEncoding) {
        try {
            Response response = FlipboardManager.getInstance2().getNetworkManager().getHttpClient().newCall(FlipboardManager.getInstance2().getNetworkManager()
                    .newRequestBuilder()
                    .url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                    .build()).execute();
            // A non-200 reply is reported with the HTTP message and closed, with no body parsing.
            if (response.code() != 200) {
                callback.onError("Unexpected response from flap: " + response.message());
                response.close();
                return;
            }
            Map<String, Object> result = JsonUtils.fromJson(FlipboardManager.getInstance2().getNetworkManager().readResponseBody(response), Map.class);
            if (result != null) {
                // A missing "success" key counts as false, so a reply without it goes to onError
                // with the server's errormessage or null.
                if (MapUtils.getBoolean(result, "success", false)) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(MapUtils.getString(result, "errormessage", null));
                }
            } else {
                // The URL is included in the message so the failing call can be identified.
                callback.onError("Unexpected null response for: " + url);
            }
        } catch (IOException e) {
            LOG.error(e);
            callback.onError("unexpected exception: " + e);
        }
    }
}
