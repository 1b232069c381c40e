/*
 * Configures the HTTP stack for the app's API and exposes its endpoints as RxJava streams. Device
 * and version strings are computed lazily once, then appended to every request by one interceptor.
 * A second interceptor adds user and job identifiers and fills a {uid} path placeholder, and an
 * optional third inspects responses for a user-reset signal. The lazily built Retrofit service is
 * the entry point for every public call. Most calls move work to the IO scheduler, reshape or
 * filter the response, and apply side effects such as persisting sections, logging usage events or
 * reverting an optimistic like on failure.
 */
package flipboard.service

import android.os.Build
import app.di.LocaleOverrideManager
import app.settings.ToolsFragment
import ads2.AppRestarter
import ads2.logNonFatal
import com.google.gson.reflect.TypeToken
import ngl.NglSettings
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.json.JsonIteratorUtils
import flipboard.json.JsonUtils
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserCommsItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.method
import flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from
import flipboard.toolbox.usage.UsageEvent.CommonEventData.promoted
import reactive.FlattenListFunction
import text.ColorUtils
import text.PageKeyEncoder
import text.StringFormatter
import text.StringUtils
import text.StringUtils.observeOnMain
import text.StringUtils.subscribeOnComputation
import text.StringUtils.subscribeOnIo
import io.reactivex.rxjava3.schedulers.Schedulers
import dialogs.ErrorDialogFragment
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import ads.reporting.UsageEventFactory
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class ConfigHolder {
    /**
     * Computed on first read and cached, then sent as the "device" query parameter by
     * headerInterceptor; a device type "phone" on SDK 33 gives "phone-<manufacturer>-<model>-33".
     */
    val deviceId: String by lazy { buildDeviceString() }

    val deviceModel: String by lazy { buildDeviceModel() }

    /**
     * Cached value of the "ver" query parameter, built once by computeAppVersion.
     */
    val appVersion: String by lazy { computeAppVersion() }

    private fun computeAppVersion(): String {
        val flipboardManager = FlipboardManager.instance
        var build = flipboardManager.versionName
        val space = build.indexOf(' ')
        if (space > 0) {
            build = build.substring(0, space)
        }
        return "$build.${flipboardManager.buildNumber}"
    }

    private fun buildDeviceString(): String {
        val flipboardManager = FlipboardManager.instance

        return StringFormatter.format("%s-%s-%s-%s",
                flipboardManager.deviceType, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
    }

    /**
     * Same maker and model pair as deviceId, but without the device type or SDK level.
     */
    private fun buildDeviceModel() = StringFormatter.format("%s-%s", Build.MANUFACTURER, Build.MODEL)

    /**
     * Shared Retrofit setup: RxJava 3 call adapters so endpoints return Observable or Single, the
     * given client, the configured base URL, and the Gson instance from JsonUtils for conversion.
     */
    private fun createRetrofitBuilder(httpClient: OkHttpClient): Retrofit.Builder {
        val retrofitBuilder = Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(httpClient)

        val baseUrl = FlapBaseUrlSettings.baseUrl
        retrofitBuilder.baseUrl(if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl)

        return retrofitBuilder.addConverterFactory(GsonConverterFactory.create(JsonUtils.createGson()))
    }

    /**
     * Rewrites each outgoing URL with client metadata. ver, device, locale_cg, screensize and app
     * are always appended, while locale and lang are added only when the caller has not already
     * set them, so explicit values from an endpoint win.
     */
    private val headerInterceptor = Interceptor { chain ->
        val url = chain.request().url

        val instance = FlipboardManager.instance

        val appName = if (instance.isBoxer) "briefingplus" else "flipboard"
        val newUrlBuilder = url.newBuilder()
                .addQueryParameter("ver", appVersion)
                .addQueryParameter("device", deviceId)

        if (url.queryParameter("locale") == null) {
            newUrlBuilder.addQueryParameter("locale", LocaleOverrideManager.getCurrentLocale())
        }
        if (url.queryParameter("lang") == null) {
            newUrlBuilder.addQueryParameter("lang", Locale.getDefault().language)
        }

        // screensize uses the %.1f pattern, so a diagonal of 5.97 is sent as "6.0".
        newUrlBuilder
                .addQueryParameter("locale_cg", ContentGuideManager.contentGuideLocale)
                .addQueryParameter("screensize", StringFormatter.format("%.1f", instance.screenDiagonal))
                .addQueryParameter("app", appName)

        // variant=ngl is added only while NglSettings reports scroll mode.
        if (NglSettings.isScrollMode()) {
            newUrlBuilder.addQueryParameter("variant", "ngl")
        }

        val newUrl = newUrlBuilder.build()

        val newRequest = chain.request().newBuilder().url(newUrl)

        // The User-Agent header is replaced only when the first user-agent part is non-null;
        // otherwise the request keeps its existing header.
        val userAgent = ColorUtils.getUserAgentParts(instance.context).first
        if (userAgent != null) {
            newRequest.header("User-Agent", AppRestarter.formatFlipboardAndroidUserAgent(userAgent))
        }
        chain.proceed(newRequest.build())
    }

    /**
     * One instance shared by httpClient and apiService; it holds no state and reads its
     * identifiers from FlipboardManager on every request.
     */
    private val userIdInterceptor = UserIdInterceptor()

    /**
     * Lets the request complete and then only inspects the response, which it returns unchanged;
     * it is added to the API client only when enableResetUserInterceptor is set in the config.
     */
    private val resetInterceptor = Interceptor { chain ->
        val originalResponse = chain.proceed(chain.request())
        try {
            // peekBody copies up to 5000 bytes without consuming the body, so the caller can still
            // read the full response; a longer body is cut at that limit before parsing.
            handleResetResponse(originalResponse.peekBody(5000L))
        } catch (e: Exception) {
            // a body that can't be read or parsed leaves the response untouched
        }
        originalResponse
    }

    /**
     * Built once on first access, from the same interceptors as apiService except
     * resetInterceptor.
     */
    val httpClient: OkHttpClient by lazy { createHttpClient() }

    /**
     * Built once on first access, so the base URL and the reset flag are read at that moment and
     * later changes do not reach the existing service.
     */
    val apiService: FlipboardApi by lazy { createApiService() }
    /**
     * The explicit JVM name keeps this property's getter from clashing with the getVersion()
     * function, which would otherwise share its JVM signature.
     */
    val version: String @JvmName("versionValue") get() = appVersion
    fun getVersion() = appVersion
    fun getDevice() = deviceId
    fun getModel() = deviceModel
    fun getBoards(section: Section) = fetchBoardsForSection(section)
    fun getUserComm(userCommsId: String) = fetchUserComms(userCommsId)
    fun fetchUserBoards() = fetchBoards()
    val allBoards get() = apiService.allBoards

    private fun createHttpClient(): OkHttpClient {

        val clientBuilder = FlipboardManager.instance.networkManager.clientHolder.newBuilder()

        val interceptors = clientBuilder.interceptors()

        // Each insert at index 0 pushes the previous one back, so headerInterceptor runs first,
        // userIdInterceptor second, then the interceptors already on the shared client.
        interceptors.add(0, userIdInterceptor)
        interceptors.add(0, headerInterceptor)

        return clientBuilder.build()
    }

    private fun createApiService(): FlipboardApi {
        val clientBuilder = FlipboardManager.instance.networkManager.clientHolder.newBuilder()

        val interceptors = clientBuilder.interceptors()

        interceptors.add(0, userIdInterceptor)
        interceptors.add(0, headerInterceptor)

        // Appended at the end, after the shared client's own interceptors, so it sits closest to
        // the network and is the first to see the response on the way back.
        if (ConfigLoader.getConfig().enableResetUserInterceptor) {
            interceptors.add(resetInterceptor)
        }

        val httpClient = clientBuilder.build()

        return createRetrofitBuilder(httpClient).build().create(FlipboardApi::class.java)
    }

    /**
     * Caps results at resultCount and keeps only categories whose type is the topic or magazine
     * feed type.
     */
    fun searchCategoriesWithCount(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        return apiService.sectionSearch(searchQuery, resultCount)
                .subscribeOnIo()
                .map { searchResultStream -> searchResultStream.stream.filter { searchResultCategory -> searchResultCategory.category == SearchResultItem.FEED_TYPE_TOPIC || searchResultCategory.category == SearchResultItem.FEED_TYPE_MAGAZINE } }
    }

    fun saveUserState(newState: UserState): Observable<UserState> {

        // JSON encoding and form building run on the computation scheduler; the PUT itself is then
        // subscribed on IO.
        return Observable.just(newState).subscribeOnComputation().flatMap { userState ->
            val mediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()
            // The state data is serialised to JSON and passed through PageKeyEncoder before being
            // placed after "data=", matching the form content type declared just above.
            val body = "data=" + PageKeyEncoder.encode(JsonUtils.toJson(userState.state.data))
            val resultBody = body.toByteArray().toRequestBody(mediaType)
            // The form body is wrapped in DeflateRequestBody before sending; userid and revision
            // come from the state being saved.
            apiService.putUserState(userState.userid, userState.revision, DeflateRequestBody(resultBody)).subscribeOn(Schedulers.io())
        }
    }

    /**
     * Streams the JSON response into a list and flattens it to single items. It drops items whose
     * categoryList or categoryTitle is null or blank, then collects the rest into one list, so an
     * empty response yields an empty list.
     */
    fun fullSearchItems(searchQuery: String): Single<List<SearchResultItem>> {
        return apiService.sectionFullSearch(searchQuery)
                .subscribeOnIo()
                .map { listResponseBody -> JsonIteratorUtils.toList(JsonUtils.fromJsonStreaming(listResponseBody.byteStream(), SearchResultItem::class.java)) }
                .flatMap(FlattenListFunction<SearchResultItem>())
                .filter { searchResultItem -> !searchResultItem.categoryList.isNullOrBlank() && !searchResultItem.categoryTitle.isNullOrBlank() }
                .toList()
    }

    fun searchCategoriesByQuery(searchQuery: String): Observable<List<SearchResultCategory>> {
        // Passing null for the count sends no limit; a null stream becomes an empty list, and
        // categories with no items are removed.
        return apiService.sectionSearch(searchQuery, null)
                .subscribeOnIo()
                .map { response -> response.stream?.filter { searchResultCategory -> StringUtils.isNotNullOrEmpty(searchResultCategory.searchResultItems) } ?: listOf() }
    }

    fun searchSectionsByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        // Emits each SectionSearchResponse on its own rather than as one list, skipping those
        // whose searchResultItems are null or empty.
        return apiService.sectionSearchByType(searchQuery, searchType)
                .subscribeOnIo()
                .map { listResponseBody -> JsonIteratorUtils.toList(JsonUtils.fromJsonStreaming(listResponseBody.byteStream(), SectionSearchResponse::class.java)) }
                .flatMap(FlattenListFunction<SectionSearchResponse>())
                .filter { sectionSearchResponse -> !sectionSearchResponse.searchResultItems.isNullOrEmpty() }
    }

    fun searchSeeMoreCategories(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        // Applies the same filtering as searchCategoriesByQuery to the see-more endpoint for one
        // searchType.
        return apiService.sectionSearchSeeMore(searchQuery, searchType)
                .subscribeOnIo()
                .map { response -> response.stream?.filter { searchResultCategory -> !searchResultCategory.searchResultItems.isNullOrEmpty() } ?: listOf() }
    }

    fun shortenSection2(activity: FlipboardActivity, sectionId: String, title: String?, imageUrl: String?,
                        invite: Boolean, rootTopicId: String?): Observable<Pair<String, String>> {
        // inviteType is sent only when invite is true; the stream emits the short result paired
        // with the permalink.
        val inviteType = if (invite) "inviteToContribute" else null
        // An unsuccessful response becomes a RuntimeException carrying the server message. Because
        // observeOnMain comes before doOnError, the error dialog is shown on the main thread, and
        // the activity's progress transformer wraps the whole stream.
        return apiService.shortenSection(sectionId, title, imageUrl, inviteType, rootTopicId)
                .subscribeOnIo()
                .map { response -> if (!response.success) throw RuntimeException(response.errormessage) else Pair(response.result, response.permalink) }
                .observeOnMain()
                .doOnError {
                    // Every error, from the network or the server, shows the same generic share
                    // message; the error itself still reaches the subscriber.
                    val messageFragment = ErrorDialogFragment()
                    messageFragment.messageRes = R.string.share_error_generic
                    messageFragment.positiveButtonRes = R.string.ok_button
                    messageFragment.show(activity.supportFragmentManager, "error")
                }
                .compose(activity.createProgressBuilder().getScheduler())
    }


    fun setItemLiked(contentItem: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, service: String?, navFrom: String, isNavFromItemPromoted: Boolean): Observable<FlapObjectResult<Any>> {
        // Optimistic update: the item's liked flag changes before the request and is restored by
        // the doOnError below if the stream fails.
        contentItem.setLikedOnService(service, shouldLike)
        val observable = if (shouldLike) apiService.like(flipboardSocialId) else apiService.unlike(flipboardSocialId)
        return observable.subscribeOnIo()
                .doOnNext { result ->
                    if (result.success && result.code == 200) {
                        // Reached only when success is set and code is 200. The usage event
                        // records like or unlike for the item within its section.
                        val event = UsageEventFactory.create(UsageEvent.EventCategory.item, if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike, section, contentItem, contentItem.service)
                        if (contentItem.isSection) {
                            // For a section item, the method field carries the section's remote
                            // id.
                            event[method] = contentItem.section?.remoteid
                        }
                        if (isNavFromItemPromoted || contentItem.isPromoted) {
                            // promoted is set when either the navigation source or the item itself
                            // is promoted.
                            event[promoted] = true
                        }
                        event[nav_from] = navFrom

                        event.submit(true)
                        val adMetricValues = contentItem.adMetricValues
                        // The ad like metric is logged only for likes, never for unlikes, and only
                        // when the item carries ad metric values.
                        if (shouldLike && adMetricValues != null) {
                            AdManager.logSimpleAdMetric(adMetricValues.like, contentItem.flintAd, true, false)
                        }

                        // The local like count changes only after the server has confirmed.
                        FlipboardManager.instance.user.updateLocalLikeCount(shouldLike)
                    } else {
                        // Throwing inside doOnNext turns the emission into an error, which
                        // triggers the revert in doOnError.
                        throw IOException(result.errormessage)
                    }
                }
                .doOnError { throwable -> contentItem.setLikedOnService(service, !shouldLike) }
    }

    fun fetchFile(fileName: String, storedETag: String?, storedLastModified: String?): Observable<retrofit2.Response<ResponseBody>> {
        // Observable.just creates the call object when fetchFile is invoked, but map executes it
        // synchronously on the IO thread when subscribed.
        return Observable.just(apiService.getStaticFile(fileName, storedETag, storedLastModified, null, null)).subscribeOnIo()
                .map { it.execute() }
                .doOnNext { response ->
                    val headersNames = response.headers().names()
                    // A response carrying neither of the two server headers is rejected, for
                    // example a network login page; the check runs whatever the status code.
                    if (!headersNames.contains("X-Flipboard-Server") && !headersNames.contains("x-amz-meta-flipboard")) {
                        throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                    }
                }
    }

    fun flagComment2(section: Section, item: FeedItem, commentId: String, commentAuthorId: String, type: String): Observable<FlipboardBaseResponse> {
        // The item's own report section id takes precedence; the section's remote id is used only
        // when that is null.
        val sectionId = item.sectionIdToReportWhenFlagged ?: section.remoteId
        return apiService.flagComment(item.socialActivityId, sectionId, item.sourceURL, type, commentId, commentAuthorId).subscribeOnIo()
    }

    fun fetchBoards(): Observable<BoardsResponse> {
        // No scheduler is applied here, so the request runs on whatever scheduler the subscriber
        // provides.
        return apiService.allBoards
                .doOnNext { boardsResponse ->
                    for (item in boardsResponse.results) {
                        // A board is stored only when both remoteid and boardId are non-empty.
                        // Otherwise it is logged as non-fatal with its JSON and skipped, and the
                        // rest of the list is still processed.
                        if (item.remoteid.isNotEmpty() && !item.boardId.isNullOrEmpty()) {
                            val section = FlipboardManager.instance.user.getSectionById(item.remoteid, item.feedType, item.title, item.service, null, false)
                            // A missing root topic is stored as the fixed
                            // "no_root_topic-bag_board" marker, so the meta always holds a value.
                            section.meta.setRootTopic(item.rootTopic?.remoteid
                                    ?: "no_root_topic-bag_board")
                            section.persist(false)
                        } else {
                            logNonFatal(IllegalStateException("board remoteid or boardId should not be null or empty"), JsonUtils.toJson(item))
                        }
                    }
                }
    }

    /** Sends the board's selected topics to the server; the section has no pending changes after. */
    fun updateSectionMetadata(section: Section): Observable<BoardsResponse> {
        // Sends only the remote ids of selected subsections; null subsections give an empty list.
        val selected = section.subsections.orEmpty().filter { it.isSelected }.map { it.remoteid }
        return apiService.updateBoardSections(section.boardId, selected, emptyList(), section.version)
                .doOnNext { section.needsPersonalization = false }
    }

    fun fetchBoardsForSection(section: Section): Observable<BoardsResponse> {
        // Only the first result's root topic is used. An empty results list makes first() throw
        // NoSuchElementException, which reaches the subscriber as an error and skips persist.
        return apiService.getBoardInfo(section.boardId)
                .doOnNext { boardsResponse ->
                    section.meta.setRootTopic(boardsResponse.results.first().rootTopic?.remoteid
                            ?: "no_root_topic-bag_board")
                    section.persist(false)
                }
    }

    fun fetchUserCommunities(): Observable<List<Magazine>> {
        val flipboardManager = FlipboardManager.instance
        val userSession = flipboardManager.user
        // Users who still need an account get an empty list at once, with no request; a null
        // communities field also maps to an empty list.
        return if (userSession.needsFlipboardAccount()) {
            Observable.just(listOf<Magazine>())
        } else {
            flipboardManager.configProvider
                    .apiService
                    .getUserCommunityGroups(userSession.uid)
                    .subscribeOnIo()
                    .map { it.communities ?: listOf() }
        }
    }

    fun fetchUserComms(userCommsId: String): Observable<UserCommsItem> {
        // Keeps only valid entries, then takes the first whose id equals userCommsId. If none
        // match, first throws NoSuchElementException, which is logged as non-fatal and still
        // passed on as an error.
        return apiService.getUserCommsById(userCommsId)
                .subscribeOnIo()
                .map { userCommsResponse ->
                    userCommsResponse.results.filter { it.isValid }.first { it.id == userCommsId }
                }
                .doOnError { throwable -> logNonFatal(throwable) }
    }

    fun fetchForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> {
        // Both limits are written into the path string, so topicCount 5 and magazineCount 3 give
        // "...magazineMoreFollow.limit=3:topicMoreFollow.limit=5".
        return apiService.getForYouRecommendations("auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=$magazineCount:topicMoreFollow.limit=$topicCount")
    }

    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        // With no emission within 10 seconds the stream fails with TimeoutException; only that
        // case is logged, and other errors pass through unlogged.
        return apiService.lengthenURL(url).subscribeOnIo()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError { throwable ->
                    if (throwable is TimeoutException) {
                        logNonFatal(throwable)
                    }
                }
    }

    /**
     * Reads the user, job and device identifiers from FlipboardManager on each request, so a
     * change of user affects the next call.
     */
    private class UserIdInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val url = chain.request().url
            // A userid already in the query is kept and also used for the path placeholder; the
            // current user's uid is added only when it is absent.
            val queryUserId = url.queryParameter("userid")

            val instance = FlipboardManager.instance
            val jobId = instance.networkManager.jobId

            val userId = instance.user.uid

            // jobid, udid and tuuid are appended unconditionally, even when the URL already
            // carries them.
            val builder = url
                    .newBuilder()
                    .apply { if (queryUserId == null) addQueryParameter("userid", userId) }
                    .addQueryParameter("jobid", jobId)
                    .addQueryParameter("udid", instance.udid)
                    .addQueryParameter("tuuid", instance.tuuid)

            // replaces the {uid} placeholder with the request's or the current user's id
            if (url.pathSegments.indexOf("{uid}") > 0) {
                // Only an index above zero counts, so a {uid} in the first path segment is left as
                // is; in users/{uid}/state the segment at index 1 becomes the id.
                builder.setPathSegment(url.pathSegments.indexOf("{uid}"), queryUserId ?: userId)
            }

            val newUrl = builder.build()

            val newRequest = chain.request()
                    .newBuilder()
                    .url(newUrl)

            val debugId = instance.udid
            // The tracing header is added only when the device has a udid and server tracing is
            // forced in the tools settings; its value has the form "<udid>-<jobId>".
            if (debugId != null && ToolsFragment.isServerTracingForced) {
                newRequest.addHeader("jaeger-debug-id", "$debugId-$jobId")
            }
            return chain.proceed(newRequest.build())
        }
    }

    private fun handleResetResponse(responseBody: ResponseBody) {
        // Checks whether the server asks for a userid reset
        val iterator = JsonUtils.fromJsonStreamingGson<ResetUserResult>(responseBody.byteStream(), object : TypeToken<ResetUserResult>() {})
        // Reads only the first JSON object of the peeked body, and resets the current user through
        // FlipboardManager only when its isReset flag is true. Parse errors propagate to
        // resetInterceptor, which ignores them.
        if (iterator.hasNext() && iterator.next().isReset) {
            FlipboardManager.instance.resetUserByFlap()
        }
        iterator.close()
    }
}
