/*
 * Builds Retrofit FlintApi clients on copies of the shared OkHttp client and exposes Rx calls for
 * metrics, ad requests, ad content and brand-safety keys. The briefing and user-info clients pass
 * each request through three interceptors in order: device and advertising-ID query parameters,
 * then an identity interceptor that differs between the two, then URL tracking for crash info. The
 * ad-content client and the brand-safety client skip those interceptors, and the brand-safety
 * client adds a private disk cache instead. Every client is created lazily on first use, and the
 * advertising-ID state found by the header interceptor is kept in fields shared by both
 * intercepted clients.
 */
package flipboard.service

import android.content.Context
import android.os.Build
import android.util.Log
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.abtest.ExperimentManager
import flipboard.json.JsonSerializer
import flipboard.json.JsonUtils
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.Logger
import ads.reporting.AdRequestHelper
import ads2.AppRestarter
import ads2.LocalTopicLocationManager
import ads2.VideoSourceResolver
import app.consent.ConsentManager
import app.selmemex.SelmeMexHelper
import text.ColorUtils
import text.StringUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import okhttp3.Call
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Interceptor.Chain
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * This singleton encapsulates:
 * - FlintApi instances (user info, briefing, ad)
 * - HTTP client creation
 * - Advertising ID handling
 * - API request functions (postMetric, requestAd, fetchFlint, fetchBrandSafetyKeys)
 */
object ApiClients {

    /**
     * Read only by BriefingAuthInterceptor on each request, so a supplier returning null just
     * drops the app_version and ver parameters.
     */
    private var appVersionSupplier: (() -> String?)? = null
    private var userIdSupplier: (() -> String?)? = null

    /**
     * When this returns a non-null Observable, requestAd returns it in place of a real ad query.
     */
    private var fallbackProvider: (() -> Observable<FlintObject>)? = null
    /**
     * Called with the feed item ID and request ID before every requestAd that carries both of them
     * and a visited count.
     */
    private var requestListener: ((String, String) -> Observable<FlintObject>)? = null

    // Advertising ID state
    private var advertisingId: String? = null
    /**
     * Only meaningful once advertisingId is set, and it is written together with it from the same
     * AdvertisingIdClient result.
     */
    private var limitAdTracking = false
    /**
     * Counts only thrown lookups; after three of them no further lookup is attempted for the life
     * of this object.
     */
    private var advertisingIdFailures = 0

    // ---- API Instances ----

    private val adApi: FlintApi by lazy { createAdApi() }

    /**
     * Building this client also forces briefingAuthInterceptor into existence, because
     * createBriefingApi adds it.
     */
    private val briefingApi: FlintApi by lazy { createBriefingApi() }
    private val briefingAuthInterceptor: BriefingAuthInterceptor by lazy { createBriefingAuthInterceptor() }
    private val brandSafetyHttpClient: OkHttpClient by lazy { createBrandSafetyHttpClient() }
    private val userInfoApi: FlintApi by lazy { createUserInfoApi() }
    private val userInfoInterceptor: UserInfoInterceptor by lazy { createUserInfoInterceptor() }

    // ---- Header Interceptor ----

    private val headerInterceptor: Interceptor = Interceptor { chain: Chain ->
        val urlBuilder = chain.request().url.newBuilder()
        // Added to every request on the briefing and user-info clients, on top of whatever query
        // string the FlintApi method already built.
        urlBuilder.addQueryParameter("locale", Locale.getDefault().toString())
        urlBuilder.addQueryParameter("device", FlipboardManager.instance.configProvider.getDevice())
        urlBuilder.addQueryParameter("model", FlipboardManager.instance.configProvider.getModel())
        urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
        urlBuilder.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)

        // Get advertising ID if not already acquired, giving up after three failures
        if (advertisingId == null && advertisingIdFailures < 3) {
            try {
                // This is a blocking Play Services call, so it runs on whichever thread is
                // executing the HTTP call.
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.applicationContext)
                // A null result leaves the failure count unchanged, so the lookup is tried again
                // on the next request.
                if (adInfo != null) {
                    advertisingId = adInfo.id
                    limitAdTracking = adInfo.isLimitAdTrackingEnabled
                }
            } catch (e: Exception) {
                if (Logger.verbose.isEnabled) {
                    Log.w(Logger.Companion.getTag(), "Play Services not available", e)
                }
                // For example, three requests that each throw leave the count at 3, and the guard
                // above skips all later lookups.
                advertisingIdFailures = advertisingIdFailures + 1
            }
        }

        // If no ID was ever acquired, neither advertising_id nor limit_ad_tracking is sent.
        if (advertisingId != null) {
            if (!limitAdTracking) {
                urlBuilder.addQueryParameter("advertising_id", advertisingId)
            } else {
                // With tracking limited, a fixed UUID is sent instead of the real ID, so the
                // parameter is still present.
                urlBuilder.addQueryParameter("advertising_id", UUID(0, 0).toString())
            }
            urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
        }

        val url = urlBuilder.build()
        // Only the URL is swapped, and the method, headers and body of the incoming request are
        // kept.
        val request = chain.request().newBuilder().url(url)

        // Add user agent if available
        val userAgent = ColorUtils.getUserAgentInfo(FlipboardManager.instance.context).first
        if (userAgent != null) {
            // header() replaces any User-Agent value already on the request rather than adding a
            // second one.
            request.header("User-Agent", AppRestarter.formatFlipboardAndroidUserAgent(userAgent))
        }
        chain.proceed(request.build())
    }

    // ---- Interceptors ----

    class BriefingAuthInterceptor internal constructor() : Interceptor {
        /**
         * Adds user_id only when a supplier exists and returns non-null, but always adds
         * user_id_type. With a version supplier returning 7.1, the query gains
         * app_version=7.1&ver=7.1.
         */
        override fun intercept(chain: Chain): Response {
            val urlBuilder = chain.request().url.newBuilder()

            // Add user ID
            val userId = userIdSupplier?.invoke()
            if (userId != null) {
                urlBuilder.addQueryParameter("user_id", userId)
            }

            // Add app version
            val appVersion = appVersionSupplier?.invoke()
            if (appVersion != null) {
                urlBuilder.addQueryParameter("app_version", appVersion)
                urlBuilder.addQueryParameter("ver", appVersion)
            }
            urlBuilder.addQueryParameter("user_id_type", "flipboard_briefing_access_token")

            val url = urlBuilder.build()
            val request = chain.request().newBuilder().url(url).build()
            return chain.proceed(request)
        }
    }

    /**
     * Added after the header and identity interceptors, so the URL it records already carries
     * their query parameters.
     */
    private val networkTrackingInterceptor: Interceptor = Interceptor { chain: Chain ->
        val request = chain.request()
        FlipboardManager.instance.crashInfo.trackNetworkUrl(request.url.toString())
        chain.proceed(request)
    }

    class UserInfoInterceptor internal constructor() : Interceptor {
        override fun intercept(chain: Chain): Response {
            val urlBuilder = chain.request().url.newBuilder()
            // Unlike the briefing variant, both values are read from FlipboardManager on every
            // request and added without a null check.
            urlBuilder.addQueryParameter("user_id", FlipboardManager.instance.user.uid)
            urlBuilder.addQueryParameter("ver", FlipboardManager.instance.configProvider.getVersion())
            val url = urlBuilder.build()
            val request = chain.request().newBuilder().url(url).build()
            return chain.proceed(request)
        }
    }

    // ---- API Request Functions ----

    /**
     * Post a metric event to the Flint API.
     */
    @JvmStatic
    fun postMetric(
        metric: String, duration: Long, timestamp: Long, uniquesDisplayedCount: Int?,
        engagementCount: Int?, expandMode: Int?, fromBriefing: Boolean
    ): Observable<FlintObject> {
        // fromBriefing picks the briefing client or the user-info client, and with it the identity
        // parameters that go with the request.
        return selectApi(fromBriefing).postMetric(
            metric, duration, timestamp, uniquesDisplayedCount, engagementCount, expandMode,
            ExperimentManager.getClientExperimentList()
        )
    }

    /**
     * Request an ad from the Flint API.
     */
    @JvmStatic
    fun requestAd(
        sectionId: String, adPlacement: Int, feedItemId: String?, requestId: String?,
        visitedCount: Long?, displayServed: Int?, lineItemId: String?,
        metricValue: Boolean?, forBriefing: Boolean, cloakedBreaker: Boolean,
        itemAlertType: Map<String, Any>?, reserved: Boolean = true, partnerId: String? = null
    ): Observable<FlintObject> {
        // visitedCount is part of the guard but is not passed to the listener.
        if (requestListener != null && feedItemId != null && requestId != null && visitedCount != null) {
            requestListener!!.invoke(feedItemId, requestId)
        }

        val fallback: Observable<FlintObject>? = fallbackProvider?.invoke()
        // A fallback short-circuits the whole request: no SelmeMex lookup, no ad query and no
        // FlintAdLogger output.
        if (fallback != null) {
            return fallback
        }

        // Each envelope ID emitted starts one queryFeed call. The overrides, consent strings and
        // location are read at that moment, not when requestAd is called.
        return SelmeMexHelper.getEnvelopeIdRx()
            .flatMap(
                Function<String, ObservableSource<out FlintObject>> { envelopeId: String ->
                    val api = selectApi(forBriefing)
                    val adOverride = FlintOverrides.adOverride
                    val orderOverride = FlintOverrides.orderOverride
                    val appVersion = FlipboardManager.instance.configProvider.appVersion
                    val ftvAllowed = VideoSourceResolver.isFtvAllowed()
                    // The value is null only when FTV is allowed and reserved is true. For
                    // example, reserved = false gives "never" whatever isFtvAllowed returns.
                    val inVisible = if (ftvAllowed && reserved) null else "never"
                    val experiments = ExperimentManager.getClientExperimentList()
                    val usPrivacyString = ConsentManager.uspString
                    val gppString = ConsentManager.gppString
                    val gdpr = ConsentManager.gdprConsentString
                    // Without an alert-type map, no custom targeting value is passed.
                    val customTargeting = if (itemAlertType != null) AdRequestHelper.toQueryString(itemAlertType) else null
                    // Both coordinates are null when LocalTopicLocationManager has no last
                    // location.
                    val lat = LocalTopicLocationManager.getLastLocation()?.latitude
                    val lon = LocalTopicLocationManager.getLastLocation()?.longitude
                    // A blank envelope ID becomes null and the last argument is omitted; an ID of
                    // abc is sent as "selmemex.com,abc".
                    val selmeMexId = StringUtils.nullIfBlank(envelopeId)
                    api.queryFeed(
                        sectionId, adPlacement,
                        adOverride, orderOverride, feedItemId, requestId, visitedCount,
                        displayServed, appVersion, lineItemId, metricValue, inVisible,
                        experiments, cloakedBreaker, usPrivacyString, gppString, partnerId,
                        gdpr, customTargeting, lat, lon,
                        if (selmeMexId != null) "selmemex.com," + selmeMexId else null
                    )
                }
            )
            .doOnNext(FlintAdLogger)
    }

    /**
     * Fetch a feed item stream from the ad API.
     */
    @JvmStatic
    fun fetchFlint(
        id: CharSequence, lineItemId: CharSequence?, creativeId: CharSequence?, filter: CharSequence?, lang: CharSequence?,
        index: String? = null, gateway: Int = 0
    ): Observable<FeedItemStream> {
        // The ad client has no interceptors of its own, so none of the locale, device,
        // advertising-ID or user parameters are appended here.
        return adApi.getAdContentUrl(id, lineItemId, creativeId, filter, lang, index, gateway)
    }

    /**
     * Fetch brand safety keys from a URL.
     */
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // Lets the client serve a cached response up to 30 days old from the brand-safety disk
        // cache.
        val cacheControl = CacheControl.Builder()
            .maxAge(30, TimeUnit.DAYS)
            .build()
        // The Call object is created right away, but it only runs when BrandSafetyKeysParser
        // executes it inside map.
        val request: Observable<Call> = Observable.just(
            brandSafetyHttpClient.newCall(
                Request.Builder()
                    .cacheControl(cacheControl)
                    .url(url)
                    .build()
            )
        )
        // The blocking execute happens within map, on whatever thread the stream from
        // subscribeOnIo delivers on.
        return StringUtils.subscribeOnIo(request).map(BrandSafetyKeysParser)
    }

    // ---- Private Helper Methods ----

    private fun selectApi(forBriefing: Boolean): FlintApi {
        // Either branch triggers the lazy creation of its client on first use.
        return if (forBriefing) {
            briefingApi
        } else {
            userInfoApi
        }
    }

    // ---- State accessors ----

    fun getAppVersionSupplier(): (() -> String?)? {
        return appVersionSupplier
    }

    fun getUserIdSupplier(): (() -> String?)? {
        return userIdSupplier
    }

    // ---- Instance Creation Methods ----

    private fun createAdApi(): FlintApi {
        // newBuilder copies the shared client's settings and adds nothing here.
        val builder = FlipboardManager.instance.networkManager.getHttpClient().newBuilder()
        return buildRetrofit(builder.build()).build()
            .create(FlintApi::class.java)
    }

    private fun createBrandSafetyHttpClient(): OkHttpClient {
        val builder = FlipboardManager.instance.networkManager.getHttpClient().newBuilder()
        // 10L * 1024 * 1024 gives a 10,485,760-byte cache in an app-private directory named
        // brand-safety-cache.
        builder.cache(Cache(FlipboardManager.instance.context.getDir("brand-safety-cache", Context.MODE_PRIVATE), 10L * 1024 * 1024))
        return builder.build()
    }

    private fun createBriefingApi(): FlintApi {
        val builder = FlipboardManager.instance.networkManager.getHttpClient().newBuilder()
        // These are appended after any interceptors the shared client already has. The order
        // matters, because tracking must see the URL after the first two have edited it.
        val interceptors = builder.interceptors()
        interceptors.add(headerInterceptor)
        interceptors.add(briefingAuthInterceptor)
        interceptors.add(networkTrackingInterceptor)
        return buildRetrofit(builder.build()).build()
            .create(FlintApi::class.java)
    }

    private fun createBriefingAuthInterceptor(): BriefingAuthInterceptor {
        return BriefingAuthInterceptor()
    }

    private fun createUserInfoApi(): FlintApi {
        val builder = FlipboardManager.instance.networkManager.getHttpClient().newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(headerInterceptor)
        interceptors.add(userInfoInterceptor)
        interceptors.add(networkTrackingInterceptor)
        return buildRetrofit(builder.build()).build()
            .create(FlintApi::class.java)
    }

    private fun createUserInfoInterceptor(): UserInfoInterceptor {
        return UserInfoInterceptor()
    }

    /**
     * Retrofit rejects a base URL without a trailing slash, so a base ending in /v1 is sent as
     * /v1/.
     */
    private fun buildRetrofit(client: OkHttpClient, baseUrlOverride: String? = null): Retrofit.Builder {
        val builder = Retrofit.Builder()
        // This adapter lets FlintApi methods return Observable instead of Call.
        builder.addCallAdapterFactory(retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory.create())
        builder.client(client)
        var baseUrl = baseUrlOverride ?: FlintOverrides.baseUrl
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/"
        }
        builder.baseUrl(baseUrl)
        // Responses are decoded with Gson, using the mapper from JsonUtils.
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(JsonUtils.getMapper()))
        return builder
    }

    // ---- BrandSafetyKeys Parser ----

    private object BrandSafetyKeysParser : Function<Call, BrandSafetyKeys> {
        override fun apply(call: Call): BrandSafetyKeys {
            // use closes the response even when parsing throws. When fromJson returns null, an
            // empty BrandSafetyKeys() is returned instead.
            call.execute().use { response ->
                return JsonUtils.fromJson(
                    response.body?.byteStream(),
                    BrandSafetyKeys::class.java
                ) ?: BrandSafetyKeys()
            }
        }
    }

    // ---- FlintAdLogger ----

    private object FlintAdLogger : Consumer<FlintObject> {
        override fun accept(flintObject: FlintObject) {
            // Logs only for users whose uid is in the debugUsers list, and skips objects that
            // JsonSerializer cannot turn into JSON.
            if (ConfigSettingHolder.getConfigSetting().debugUsers.contains(FlipboardManager.instance.user.uid)) {
                val json = JsonSerializer.toJson(flintObject)
                if (json != null) {
                    FirebaseCrashlytics.getInstance().log("Flint Ad Received - $json")
                }
            }
        }
    }
}
