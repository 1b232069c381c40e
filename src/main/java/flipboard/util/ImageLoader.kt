/*
 * Loads remote images into views, bitmaps, bytes and animated GIFs through one process-wide
 * Picasso instance, which is backed by an in-memory LruCache and an OkHttp client with its own
 * size-limited disk cache. Callers get a mutable builder from create() or with(), set options and
 * an image source or URL on it, then call one terminal method. The terminal method resolves the
 * URL from the image source, or from the raw URL when the source gives none, and loads it through
 * Picasso, through a Target, or through the GIF path. The GIF path decodes a Movie off the main
 * thread and shows it as a MovieDrawable. GIF state lives in two shared maps, both guarded by
 * locking on movieCache: weakly held decoded movies, and one in-flight observable per GIF URL.
 */
package flipboard.util

import flipboard.util.Logger as FlipboardLogger
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.collection.ArrayMap
import com.jakewharton.rxbinding4.view.layoutChangeEvents
import com.jakewharton.rxbinding4.view.layoutChanges
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import com.flipboard.data.models.ValidImage
import com.squareup.picasso.LruCache
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.app.flipping.Playable
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager
import app.cache.LoadListener
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.math.max
import app.settings.CacheSettingsFragment
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import text.ColorUtils
import text.MapUtils
import io.reactivex.rxjava3.schedulers.Schedulers
import observers.EmptyConsumer
import reactive.Optional
import reactive.bind
import reactive.bindTransformer
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import ads2.BorderTransformation
import ads2.CacheControlInterceptor
import ads2.CircleCropTransformation
import ads2.FocusCropTransformation
import ads2.ImageSource
import ads2.ValidImageSource
import ads2.ImageSourceBase
import ads2.logNonFatal

/**
 * Helper class used to load images into [ImageView]s.
 */
object ImageLoader {

    /**
     * Child logger for GIF loading; its enabled flag gates every GIF debug message below.
     */
    val logger = FlipboardLogger.child("gif_loading")
    /**
     * Created on first use. That happens when the HTTP client is first built, or when
     * clearDiskCache() runs, whichever comes first.
     */
    private val diskCache by lazy { createDiskCache() }

    private const val DISK_CACHE_DIR = "image_manager_disk_cache"
    private const val CLEARED_CACHE_KEY = "has_cleared_old_glide_cache"

    /**
     * Holds decoded movies weakly, so a Movie stays here only while some MovieDrawable still
     * refers to it. Reads and writes lock on this map, and the same lock also guards
     * drawableCache.
     */
    val movieCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * Maps a GIF URL to the shared observable of a download and decode still in progress, so
     * concurrent loads of one URL make a single network call. An entry is removed when that
     * observable terminates or is disposed.
     */
    val drawableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()

    private val clientLazy = lazy { createClient() }

    /**
     * Holds Picasso's memory cache, not the Picasso instance; clearMemoryCache() empties it.
     */
    private val picasso: LruCache

    /**
     * Runs on first access to ImageLoader. Picasso accepts a singleton instance only before the
     * first Picasso.get(), so this object must be touched before anything else asks Picasso for
     * its default instance.
     */
    init {
        val context = FlipboardManager.instance.context
        val memoryCache = LruCache(context)
        picasso = memoryCache
        Picasso.setSingletonInstance(
            Picasso
                .Builder(context)
                .memoryCache(memoryCache)
                .downloader(OkHttp3Downloader(client))
                .build()
        )

        // One-time cleanup of an obsolete cache directory, deferred through the manager's
        // scheduler. The flag is written only after the delete, so if the process dies first, the
        // cleanup runs again on the next start.
        val settings = FlipboardManager.instance.prefs
        if (!settings.getBoolean(CLEARED_CACHE_KEY, false)) {
            FlipboardManager.instance.scheduleDelayedFunction(1000) {
                val cacheDir = context.cacheDir
                if (cacheDir != null) {
                    val obsoleteDirectory = File(cacheDir, DISK_CACHE_DIR)
                    MapUtils.deleteRecursively(obsoleteDirectory)
                }
                val editor = FlipboardManager.instance.prefs.edit()
                editor.putBoolean(CLEARED_CACHE_KEY, true)
                editor.apply()
            }
        }
    }

    /**
     * Strong references to pending Targets. Picasso keeps Targets only weakly, so without this set
     * an anonymous Target could be collected before its callback fires. Each Target is removed on
     * load, on failure or on cancel.
     */
    private val targets = mutableSetOf<Target>()

    /**
     * Evicts every entry of the OkHttp disk cache. IOException and InterruptedException are only
     * logged, and only when the default logger is enabled.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            diskCache.evictAll()
        } catch (e: IOException) {
            val log = FlipboardLogger.defaultLogger
            if (log.enabled) {
                Log.d(
                    if (log === FlipboardLogger.main) FlipboardLogger.tag else FlipboardLogger.tag + ": " + log.name,
                    "And exception occurred when clearing image disk cache",
                    e
                )
            }
        } catch (e: InterruptedException) {
            val log = FlipboardLogger.defaultLogger
            if (log.enabled) {
                Log.d(
                    if (log === FlipboardLogger.main) FlipboardLogger.tag else FlipboardLogger.tag + ": " + log.name,
                    "And exception occurred when clearing image disk cache",
                    e
                )
            }
        }
    }

    /**
     * Empties the Picasso memory cache only; the disk cache is untouched.
     */
    @JvmStatic
    fun clearMemoryCache() {
        picasso.clear()
    }

    /**
     * The size comes from the user setting in megabytes, with a floor of 32. For example, a
     * setting of 20 gives 32 × 1048576 = 33554432 bytes, and a setting of 100 gives 104857600
     * bytes. The multiplication is done in Int and converted to Long afterwards.
     */
    private fun createDiskCache(): Cache {
        val manager = FlipboardManager.instance
        val cacheDir = ResponseCache.getCacheDir(manager.context, "image-download-cache", true)
        val cacheSize = max(32, CacheSettingsFragment.getCacheSize().sizeMegabytes) * 1048576
        return Cache(cacheDir, cacheSize.toLong())
    }

    /**
     * Starts from the shared app HTTP client through newBuilder, so it keeps that client's
     * settings and adds only the image disk cache and two interceptors. The network interceptor
     * sees only responses that come from the network, before they are cached. The application
     * interceptor runs once per call, cache hits included.
     */
    private fun createClient(): OkHttpClient {
        val clientBuilder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        clientBuilder.cache(diskCache)
        clientBuilder.networkInterceptors().add(CacheControlInterceptor())
        clientBuilder.addInterceptor(ImageInterceptor())
        return clientBuilder.build()
    }

    val client: OkHttpClient
        get() = clientLazy.value

    /**
     * Re-issues each request with its URL rebuilt from its string form.
     */
    class ImageInterceptor : Interceptor {
        /**
         * Builds a copy of the request whose URL is parsed again from the current URL's string
         * form. Method, headers and body carry over through newBuilder.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val urlString = request.url.toString()
            val idealRequest = request.newBuilder().url(urlString).build()
            return chain.proceed(idealRequest)
        }
    }

    /**
     * Forwards GIF download progress to a media view. On construction it tags the image view with
     * itself. A later load for the same view overwrites that tag, which tells this listener it has
     * been superseded.
     */
    class GifProgressListener(mediaView: FLMediaView?, imageViewWithTag: ImageView?) : Runnable {

        private var mediaView: FLMediaView? = mediaView
        private var imageViewWithTag: ImageView? = imageViewWithTag
        /**
         * Latest download fraction, from 0 to 1. run() reads it on the UI thread.
         */
        private var progress: Float = 0.toFloat()

        init {
            imageViewWithTag?.setTag(R.id.animated_gif_loading_tag, this)
        }

        /**
         * Called from ProgressSource on the decoding thread. While this listener still owns the
         * view tag, it stores the fraction and posts run() to the UI thread. Once another listener
         * has taken the tag, both view references are dropped, and every later call does nothing.
         */
        fun onProgress(downloadProgress: Float) {
            if (mediaView != null) {
                if (imageViewWithTag?.getTag(R.id.animated_gif_loading_tag) === this) {
                    progress = downloadProgress
                    FlipboardManager.instance.runOnUiThread(this)
                } else {
                    mediaView = null
                    imageViewWithTag = null
                }
            }
        }

        /**
         * Shows whatever fraction was stored last. Several posts may therefore display the same
         * value, and intermediate values may be skipped.
         */
        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }

    /**
     * Wraps a response body's source and reports the cumulative fraction read to an optional
     * listener after each read.
     */
    private class ProgressSource(
        private val listener: GifProgressListener?,
        private val result: ResponseBody,
        source: BufferedSource
    ) : ForwardingSource(source) {
        private var bytesRead: Long = 0

        override fun read(sink: Buffer, byteCount: Long): Long {
            val read = super.read(sink, byteCount)
            // At end of stream read returns -1, which adds nothing to the count.
            bytesRead += if (read != -1L) read else 0
            val contentLength = result.contentLength()
            // When the server gives no length (-1) or a length of 0, no progress is reported.
            // Example: after 500 bytes of a 2000-byte body, the listener gets 0.25.
            if (contentLength > 0) {
                listener?.onProgress(bytesRead.toFloat() / contentLength)
            }
            return read
        }
    }

    /**
     * First stage of the fluent API. Option setters return this stage, and choosing an image,
     * valid image or URL moves the caller to ImageRequest, which has the terminal methods. The
     * extra names are default methods that delegate to the core members.
     */
    interface ImageRequestStarter {
        fun fitCenter(): ImageRequestStarter

        fun placeholder(drawable: Drawable): ImageRequestStarter

        fun placeholderRes(drawableId: Int): ImageRequestStarter

        fun noBorder(): ImageRequestStarter

        /**
         * Passing null clears the image source, and the request then falls back to any raw URL.
         */
        fun validImage(image: ValidImage?): ImageRequest

        fun image(image: Image?): ImageRequest

        fun highQuality(): ImageRequestStarter

        fun url(itemImageUrl: String?): ImageRequest

        /**
         * Crops the image to a circle, as avatars are shown.
         */
        fun circleCrop(): ImageRequestStarter

        fun circle(): ImageRequestStarter = circleCrop()

        fun asAvatar(): ImageRequestStarter = circleCrop()

        fun placeholder(drawableId: Int): ImageRequestStarter = placeholderRes(drawableId)

        fun load(image: Image?): ImageRequest = image(image)

        fun load(image: ValidImage?): ImageRequest = validImage(image)

        fun load(url: String?): ImageRequest = url(url)

        fun loadImage(image: Image?): ImageRequest = image(image)

        fun loadValidImage(image: ValidImage?): ImageRequest = validImage(image)

        fun loadUrl(url: String?): ImageRequest = url(url)

        /**
         * create() already returns a new request with the default settings, so these return it
         * as it is.
         */
        fun withDefaults(): ImageRequestStarter = this

        fun newRequest(): ImageRequestStarter = this
    }

    /**
     * Second stage. It narrows the inherited setters so chaining stays on ImageRequest, and it
     * adds the terminal loads, byte and cache queries, and prefetch.
     */
    interface ImageRequest : ImageRequestStarter {

        override fun fitCenter(): ImageRequest

        override fun placeholder(drawable: Drawable): ImageRequest

        override fun placeholderRes(drawableId: Int): ImageRequest

        override fun noBorder(): ImageRequest

        fun border(borderThicknessPx: Int, borderColor: Int): ImageRequest

        /**
         * Emits one bitmap at its natural size, never scaled up.
         */
        fun asBitmap(): Observable<Bitmap>

        fun resize(width: Int, height: Int): Observable<Bitmap>

        fun asBytes(): Observable<Optional<Pair<ByteArray, String>>>?

        fun into(mediaView: FLMediaView)

        fun noDiskCache(): ImageRequest

        fun into(imageView: ImageView)

        fun noFade(): ImageRequest

        fun centerCrop(): ImageRequest

        /**
         * Checks the disk cache for the URL sized for the given dimensions; no network request is
         * made.
         */
        fun hasCache(width: Int, height: Int): Boolean

        fun getBytes(): Pair<ByteArray, MediaType?>?

        fun loadInto(mediaView: FLMediaView): Observable<View>

        fun getFile(): Observable<ResponseBody>

        override fun circleCrop(): ImageRequest

        override fun circle(): ImageRequest = circleCrop()

        override fun placeholder(drawableId: Int): ImageRequest = placeholderRes(drawableId)

        /**
         * Every load is already resized to the view it goes into, so fit() changes nothing.
         */
        fun fit(): ImageRequest = this

        fun intoMediaView(mediaView: FLMediaView) = into(mediaView)

        fun observeBitmap(width: Int, height: Int): Observable<Bitmap> = resize(width, height)

        fun fetchBitmap(): Observable<Bitmap> = asBitmap()

        /**
         * Downloads the image into the disk cache without showing it, so a later load is served
         * from there.
         */
        fun prefetch()
    }

    /**
     * Same as create().
     */
    @JvmStatic
    fun with(context: Context): ImageRequestStarter = create(context)

    /**
     * Each call returns a fresh, mutable builder. Options set on it stay for every later terminal
     * call on that same instance.
     */
    @JvmStatic
    fun create(application: Context): ImageRequestStarter {
        return ImageRequestBuilder(application)
    }

    /**
     * Picasso request builder.
     */
    private class ImageRequestBuilder(private val context: Context) : ImageRequest {
        /**
         * Set by the FLMediaView overloads of into and loadInto. While it is null, the
         * cache-or-on-demand path and the GIF path are skipped and requests get NORMAL priority.
         */
        var mediaView: FLMediaView? = null
            private set
        /**
         * When false, Picasso requests are made with NO_STORE.
         */
        private var allowDiskCache: Boolean = true
        /**
         * Null means the default. With a focus point that gives a focus crop; without one it gives
         * a center crop.
         */
        private var scaleType: ImageView.ScaleType? = null
        private var hasBorder: Boolean = false
        private var borderThickness: Int = 0
        private var borderColor: Int = Color.WHITE
        private var placeholder: Drawable? = null
        /**
         * Zero means no placeholder resource.
         */
        private var placeholderRes: Int = 0
        private var noDiskCache: Boolean = false
        private var disableGif: Boolean = false
        private var noFade: Boolean = false
        private var highQuality: Boolean = false
        private var circleCrop: Boolean = false
        /**
         * Takes precedence over itemImageUrl whenever its buildUrl returns a URL.
         */
        private var imageSource: ImageSourceBase? = null
        private var itemImageUrl: String? = null

        override fun noFade(): ImageRequest {
            this.noFade = true
            return this
        }

        override fun noDiskCache(): ImageRequest {
            this.noDiskCache = true
            this.allowDiskCache = false
            return this
        }

        override fun centerCrop(): ImageRequest {
            this.scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        /**
         * Goes through border(), so hasBorder becomes true and a BorderTransformation with
         * thickness 0 is still added to each load.
         */
        override fun noBorder(): ImageRequest {
            return border(0, Color.WHITE)
        }

        override fun border(borderThicknessPx: Int, borderColor: Int): ImageRequest {
            this.hasBorder = true
            this.borderThickness = borderThicknessPx
            this.borderColor = borderColor
            return this
        }

        override fun fitCenter(): ImageRequest {
            this.scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        /**
         * Sets FIT_CENTER on this builder permanently, then asks for MAX_VALUE × MAX_VALUE.
         * configureCreator turns that pair into centerInside plus onlyScaleDown, so the image
         * keeps its own size. Because a scale type is now set, the focus-point crop is never used
         * here.
         */
        override fun asBitmap(): Observable<Bitmap> {
            return fitCenter().resize(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        override fun placeholderRes(drawableId: Int): ImageRequest {
            this.placeholderRes = drawableId
            return this
        }

        override fun placeholder(drawable: Drawable): ImageRequest {
            this.placeholder = drawable
            return this
        }

        /**
         * Decides the load path in a fixed order. With a media view, fading allowed and a
         * connection, loading goes through the cache check. Otherwise a GIF with a media view
         * takes the GIF path, a view that already has a size loads at once, and a view without a
         * size waits for its first sized layout. Example: into(mediaView) after noFade() while
         * online skips the cache check and, for a .gif URL, decodes the GIF.
         */
        override fun into(imageView: ImageView) {
            imageSource?.let { imageSource ->
                mediaView?.setImageSize(imageSource.width, imageSource.height)
            }
            val url = resolveUrl()
            val mediaView = mediaView
            if (url != null && mediaView != null && !noFade && FlipboardManager.instance.networkManager.isConnected) {
                loadFromCacheOrOnDemand(url, imageView, mediaView).subscribe(ErrorLoggingObserver())
                return
            }
            if (!disableGif && mediaView != null && isGifUrl()) {
                // If download or decode fails, the same view is loaded again as a still image.
                loadGif(imageView).bind(imageView)
                    .onErrorResumeNext(Function { loadWithTagSubscription(imageView) })
                    .subscribe(ErrorLoggingObserver())
            } else if (imageView.width > 0 && imageView.height > 0) {
                loadInto(imageView)
            } else {
                // Wait for the first layout that gives the view a size
                imageView.layoutChangeEvents()
                    .filter { imageView.width > 0 && imageView.height > 0 }
                    .firstElement()
                    .doOnSuccess { loadInto(imageView) }
                    .compose(bindTransformer(imageView))
                    .subscribe(EmptyConsumer())
            }

        }

        /**
         * Returns a cold Observable, so each subscription starts its own Picasso request.
         * Non-positive sizes throw synchronously at call time; they do not arrive as an error
         * event. Example: resize(0, 100) throws IllegalArgumentException. A missing URL is
         * reported as an error event and logged as non-fatal.
         */
        override fun resize(width: Int, height: Int): Observable<Bitmap> {
            if (width > 0 && height > 0) {
                val url = resolveUrl()
                if (url == null) {
                    val error = RuntimeException("No valid image to load")
                    error.printStackTrace()
                    logNonFatal(error, null)
                    return Observable.error(error)
                } else {
                    return Observable.create<Bitmap> { m ->
                        val creator = Picasso.get().load(url).priority(priority())
                        configureCreator(width, height, creator)
                        if (circleCrop) {
                            creator.transform(CircleCropTransformation())
                        }
                        if (hasBorder) {
                            creator.transform(BorderTransformation(borderThickness, borderColor))
                        }
                        // RGB_565 uses 2 bytes per pixel and has no alpha; ARGB_8888 uses 4 bytes
                        // per pixel.
                        creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                        val target: Target = object : Target {
                            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                                m.onNext(bitmap)
                                m.onComplete()
                                targets.remove(this)
                            }

                            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                                m.onError(e)
                                targets.remove(this)
                            }

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            }
                        }
                        // Disposing the subscription cancels the Picasso request on the main
                        // thread and drops the Target.
                        m.setCancellable { cancelTarget(target) }
                        // The Target is added before the request starts, so a strong reference
                        // exists before Picasso can call back.
                        targets.add(target)
                        // Picasso's into must be called on the main thread, so the start is posted
                        // there.
                        FlipboardManager.instance.runOnMainThread { startRequest(creator, target) }
                    }.subscribeOn(AndroidSchedulers.mainThread())
                }
            } else {
                if (FlipboardLogger.main.enabled) {
                    Log.e(FlipboardLogger.tag, "Width and height are ${width}x$height")
                }
                throw IllegalArgumentException("Width and height must be > 0")
            }
        }

        /**
         * Posts cancellation to the main thread, because disposal may happen on any thread.
         */
        private fun cancelTarget(target: Target) {
            FlipboardManager.instance.runOnMainThread { cancelPicassoRequest(target) }
        }

        private fun cancelPicassoRequest(target: Target) {
            Picasso.get().cancelRequest(target)
            targets.remove(target)
        }

        private fun startRequest(creator: RequestCreator, target: Target) {
            creator.into(target)
        }

        /**
         * Returns null, rather than an error Observable, when no URL resolves. Callers must check
         * for null.
         */
        override fun asBytes(): Observable<Optional<Pair<ByteArray, String>>>? {
            val url = resolveUrl()
            if (url == null) {
                RuntimeException("No valid image to load")
                return null
            } else {
                return ResponseCache.observeBytes(url, ImageLoader.client)
            }
        }

        /**
         * Records the media view first, so the ImageView overload sees it and can take the
         * media-view paths.
         */
        override fun into(mediaView: FLMediaView) {
            this.mediaView = mediaView
            into(mediaView.orCreateImageView)
        }

        override fun highQuality(): ImageRequest {
            this.highQuality = true
            return this
        }

        override fun circleCrop(): ImageRequest {
            this.circleCrop = true
            return this
        }

        /**
         * Does nothing when no URL resolves. The URL is built for the screen size, and it is
         * fetched at LOW priority without a target.
         */
        override fun prefetch() {
            val url = resolveUrl() ?: return
            Picasso.get().load(url).priority(Picasso.Priority.LOW).fetch()
        }

        override fun validImage(image: ValidImage?): ImageRequest {
            this.imageSource = if (image != null) ValidImageSource(image) else null
            return this
        }

        /**
         * Returns false when no URL resolves.
         */
        override fun hasCache(width: Int, height: Int): Boolean {
            val url = resolveSizedUrl(width, height) ?: return false
            return ResponseCache.hasInCache(url, ImageLoader.client)
        }

        override fun image(image: Image?): ImageRequest {
            this.imageSource = if (image != null) ImageSource(image) else null
            return this
        }

        /**
         * Reads from the disk cache only; null when no URL resolves.
         */
        override fun getBytes(): Pair<ByteArray, MediaType?>? {
            val url = resolveUrl() ?: return null
            return ResponseCache.getFromCache(url, ImageLoader.client)
        }

        /**
         * Observable counterpart of into(FLMediaView). It records the media view and emits the
         * image view once the chosen path finishes.
         */
        override fun loadInto(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val imageView = mediaView.orCreateImageView
            return loadIntoView(imageView)
        }

        /**
         * Both a missing URL and a null from the response cache come out as an error event, never
         * as null.
         */
        override fun getFile(): Observable<ResponseBody> {
            val url = resolveUrl()
            return if (url == null) {
                Observable.error<ResponseBody>(NullPointerException("url is null"))
            } else {
                ResponseCache.observeResponse(url, ImageLoader.client) ?: Observable.error<ResponseBody>(NullPointerException("url is null"))
            }

        }

        override fun url(itemImageUrl: String?): ImageRequest {
            this.itemImageUrl = itemImageUrl
            return this
        }

        /**
         * Example: focus set and scaleType null gives FocusCropTransformation(w, h, focus) with no
         * resize. A 300×200 view with no focus and no scale type gives resize(300,
         * 200).noFade().centerCrop(). FIT_CENTER gives centerInside, and adds onlyScaleDown only
         * for the MAX_VALUE pair. Any other scale type gets a bare resize, which Picasso stretches
         * to the exact size.
         */
        private fun configureCreator(width: Int, height: Int, creator: RequestCreator) {
            val focus = imageSource?.let { it.focus }
            if (focus != null && scaleType == null) {
                // we have a focus point, not doing padding or anything
                require(width > 0 && height > 0) { "Invalid width or height $width x $height" }
                creator.transform(FocusCropTransformation(width, height, focus))
            } else {
                creator.resize(width, height).noFade()
                if (scaleType != null && scaleType != ImageView.ScaleType.CENTER_CROP) {
                    if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                        creator.centerInside()
                        if (width == Integer.MAX_VALUE && height == Integer.MAX_VALUE) {
                            creator.onlyScaleDown()
                        }
                    }
                } else {
                    creator.centerCrop()
                }
            }
        }

        /**
         * Falls back to itemImageUrl when there is no image source, or when the source builds no
         * URL for this size.
         */
        private fun resolveSizedUrl(desiredWidth: Int, desiredHeight: Int): String? {
            val urlSizeOption = imageSource?.buildUrl(desiredWidth, desiredHeight)
            return urlSizeOption ?: itemImageUrl
        }

        /**
         * Uses the source's own URL with no size applied. That URL is both the GIF cache key and
         * the download address.
         */
        private fun resolveGifUrl(): String? {
            return imageSource?.let { it.url } ?: itemImageUrl
        }

        /**
         * A media view marked high priority gets HIGH and any other media view gets LOW. No media
         * view gives NORMAL.
         */
        private fun priority(): Picasso.Priority {
            return mediaView?.let { mediaView -> if (mediaView.isHighPriority) Picasso.Priority.HIGH else Picasso.Priority.LOW } ?: Picasso.Priority.NORMAL
        }

        /**
         * Builds the URL for the screen's dimensions, not the view's. resize, prefetch, asBytes,
         * getBytes and getFile all use this URL.
         */
        private fun resolveUrl(): String? {
            return imageSource?.let { it.buildUrl(ColorUtils.getScreenWidth(), ColorUtils.getScreenHeight()) } ?: itemImageUrl
        }

        /**
         * Loads the image only when it is already in the disk cache; otherwise shows the
         * placeholder and lets the media view load it on demand.
         */
        private fun loadFromCacheOrOnDemand(url: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            // The disk-cache lookup runs on the io scheduler because it touches storage, and the
            // branch runs on the main thread. When the image is not cached, the builder itself is
            // handed to the media view, which then holds every option set here. The image view is
            // emitted at once with only the placeholder shown.
            return Observable.just(url)
                .subscribeOn(Schedulers.io())
                .map { ResponseCache.hasInCache(it, ImageLoader.client) }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { fromCache ->
                    if (fromCache) {
                        loadWithFallback(imageView)
                    } else {
                        setPlaceholder(imageView)
                        mediaView.setOnDemandImageUrl(this)
                        Observable.just<View>(imageView)
                    }
                }
        }

        /**
         * Same decision as into(ImageView), minus the GIF-only and wait-for-layout branches. A
         * blank or missing URL shows the placeholder and completes immediately.
         */
        private fun loadIntoView(imageView: ImageView): Observable<View> {
            val mediaView = mediaView
            imageSource?.let { imageSource ->
                if (mediaView != null) {
                    mediaView.setImageSize(imageSource.width, imageSource.height)
                }
            }

            val url = resolveUrl()
            if (url.isNullOrBlank()) {
                setPlaceholder(imageView)
                return Observable.just(imageView)
            }
            if (mediaView != null && !noFade && FlipboardManager.instance.networkManager.isConnected) {
                return loadFromCacheOrOnDemand(url, imageView, mediaView)
            }
            return loadWithFallback(imageView)
        }

        /**
         * Uses the view's current width and height both for the sized URL and for resizing, so
         * callers run it only once the view has a size. Placeholder order is explicit drawable,
         * then resource, then the first dominant color. With an emitter, the view is emitted and
         * completed on success and an error is passed on on failure.
         */
        private fun loadInto(imageView: ImageView, emitter: ObservableEmitter<View>? = null) {
            val creator = Picasso.get().load(resolveSizedUrl(imageView.width, imageView.height)).priority(priority())
            configureCreator(imageView.width, imageView.height, creator)
            if (placeholder != null) {
                creator.placeholder(placeholder!!)
            } else if (placeholderRes != 0) {
                creator.placeholder(placeholderRes)
            } else {
                imageSource?.let { imageSource ->
                    var placeholder: Drawable? = null
                    if (imageSource.dominantColors.isNotEmpty()) {
                        placeholder = ColorDrawable(imageSource.dominantColors[0])
                    }
                    placeholder?.let { creator.placeholder(it) }
                }
            }

            if (!allowDiskCache) {
                creator.networkPolicy(NetworkPolicy.NO_STORE)
            }
            if (circleCrop) {
                creator.transform(CircleCropTransformation())
            }
            if (hasBorder) {
                creator.transform(BorderTransformation(borderThickness, borderColor))
            }
            creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (emitter != null) {
                creator.into(imageView, object : LoadListener {
                    override fun onSuccess() {
                        emitter.onNext(imageView)
                        emitter.onComplete()
                    }

                    override fun onFailure(e: Exception) {
                        emitter.onError(e)
                    }
                })
            } else {
                creator.into(imageView)
            }
        }

        /**
         * Same order as the Picasso placeholder, but with no candidate it clears the view to null,
         * so the old image is not left showing.
         */
        private fun setPlaceholder(imageView: ImageView) {
            val source = imageSource
            val placeholder = placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderRes != 0) {
                imageView.setImageResource(placeholderRes)
            } else if (source != null && !source.dominantColors.isEmpty()) {
                imageView.setImageDrawable(ColorDrawable(source.dominantColors[0]))
            } else {
                imageView.setImageDrawable(null)
            }
        }

// =============================================================================================
// Gifs
// =============================================================================================

        fun isGifUrl(): Boolean {

            // If imageSource.isStill is true, we should avoid loading the GIF and load it as a still image.
            val shouldLoadAsGif = if (imageSource?.isStill != true) {
                // An image source marked still skips this check and loads as a still image.
                // Otherwise only a URL whose extension is exactly "gif" counts as a GIF.
                val url = resolveGifUrl()
                MimeTypeMap.getFileExtensionFromUrl(url) == "gif"
            } else {
                false
            }
            return shouldLoadAsGif
        }

        /**
         * Tries the GIF path only when there is a media view and the URL is a GIF. A failed GIF
         * load falls back to a still load.
         */
        private fun loadWithFallback(imageView: ImageView): Observable<View> {
            if (disableGif || mediaView == null || !isGifUrl()) {
                return loadWithTagSubscription(imageView)
            } else {
                return loadGif(imageView).bind(imageView).onErrorResumeNext(Function { loadWithTagSubscription(imageView) })
            }
        }

        /*
   * Traditional Android View Subscription
   * */
        private fun loadWithTagSubscription(imageView: ImageView): Observable<View> {
            // Emits an error when no URL resolves. Completing the emitter left on the view tag
            // ends an earlier load into the same view, so its subscriber finishes before the new
            // load starts.
            if (resolveUrl() == null) {
                return Observable.error(RuntimeException("No valid image to load"))
            }
            val tagLeak = imageView.getTag(R.id.image_load_subscriber_tag) as Emitter<*>?
            tagLeak?.onComplete()
            var storedEmitter: Emitter<*>? = null
            // Tries the view's current size first, then each layout change, and takes the first
            // pair where both sides are positive. Only one Picasso load runs per call.
            return Observable.just(imageView)
                .mergeWith(imageView.layoutChanges().map { imageView })
                .filter { it.width > 0 && it.height > 0 }
                .take(1)
                .flatMap { view ->
                    val tag = Observable.create<View> { m ->
                        storedEmitter = m
                        // The emitter is stored on the view so the next load into this view can
                        // complete it.
                        imageView.setTag(R.id.image_load_subscriber_tag, m)
                        loadInto(view, m)
                    }
                    tag
                }.doFinally {
                    // Runs on completion, error or disposal.
                    clearTag(storedEmitter, imageView)
                }.bind(imageView)
        }

        /**
         * Compares by identity, so a newer load that has already replaced the tag keeps it.
         */
        private fun clearTag(storedEmitter: Emitter<*>?, imageView: ImageView) {
            if (storedEmitter === imageView.getTag(R.id.image_load_subscriber_tag)) {
                imageView.setTag(R.id.image_load_subscriber_tag, null)
            }
        }

        /*
    * GIF Observables
    * */
        // Cache observables for GIFs to prevent duplicate network calls
        private fun removeCachedObservable(gifUrl: String) {
            // Locks on movieCache, the same lock used for every write to drawableCache.
            synchronized(movieCache) {
                drawableCache.remove(gifUrl)
                if (logger.enabled) {
                    Log.d(
                        if (logger === FlipboardLogger.main) FlipboardLogger.tag else FlipboardLogger.tag + ": " + logger.name,
                        "Unsubscribed, removing observable, for url: $gifUrl, ${drawableCache.size} left"
                    )
                }
            }
        }

        /**
         * Starts an animatable drawable only if the media view is high priority, or absent, and
         * the view is visible. With a media view, it also notifies the nearest Playable ancestor
         * and sets progress to 1.
         */
        private fun showGif(imageView: ImageView, drawable: Drawable, gifUrl: String) {
            if (logger.enabled) {
                Log.d(
                    if (logger === FlipboardLogger.main) FlipboardLogger.tag else FlipboardLogger.tag + ": " + logger.name,
                    "Got result for url: $gifUrl"
                )
            }
            imageView.setImageDrawable(drawable)
            if (drawable is Animatable) {
                var isHighPriority = true
                val mediaView = mediaView
                if (mediaView != null) {
                    isHighPriority = mediaView.isHighPriority
                    ColorUtils.findAncestor(mediaView as View, Playable::class.java)?.onImageLoaded()
                    mediaView.setDownloadProgress(1f)
                }
                if (isHighPriority && ColorUtils.isVisible(imageView)) {
                    (drawable as Animatable).start()
                }
            }
        }

        /**
         * Shows only an explicit placeholder; dominant colors are not used here. The progress
         * listener is created, and tags the view, before the URL check. A live cached Movie is
         * wrapped in a new MovieDrawable for each view. Otherwise any in-flight observable for the
         * URL is reused, so progress reaches only the view whose call started the download.
         */
        private fun loadGif(imageView: ImageView): Observable<View> {
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderRes != 0) {
                imageView.setImageResource(placeholderRes)
            }
            mediaView?.setDownloadProgress(0f)
            val progressListener = if (mediaView != null) GifProgressListener(mediaView, imageView) else null
            val gifUrl = resolveGifUrl() ?: return Observable.error(NullPointerException("gifUrl is null"))
            // The weak reference may already be cleared, in which case the movie is decoded again.
            val cachedDrawable = synchronized(movieCache) {
                val movieRef = movieCache.get(gifUrl)
                val movie = movieRef?.get()
                if (movie != null) {
                    MovieDrawable(movie)
                } else null
            }
            val newDrawable: Observable<out Drawable>
            if (cachedDrawable != null) {
                if (logger.enabled) {
                    Log.d(
                        if (logger === FlipboardLogger.main) FlipboardLogger.tag else FlipboardLogger.tag + ": " + logger.name,
                        "Already had drawable for url: $gifUrl"
                    )
                }
                newDrawable = Observable.just(cachedDrawable)
            } else {
                newDrawable = synchronized(movieCache) {
                    // The download and the decode run off the main thread. Reading through
                    // ProgressSource reports progress while Movie.decodeStream consumes the body.
                    val observable = drawableCache[gifUrl] ?: ResponseCache.observeResponse(gifUrl, client)
                        .observeOn(Schedulers.computation())
                        .map(Function decodeMovie@{ result ->
                            val movieSource = ProgressSource(progressListener, result, result.source()).buffer()
                            val inputStream = movieSource.inputStream()
                            val movie = Movie.decodeStream(inputStream)
                            MapUtils.closeQuietly(result)
                            // A null or zero-length movie becomes an error, and callers handle it
                            // by falling back to a still load.
                            if (movie == null || movie.duration() <= 0) {
                                throw RuntimeException("Invalid movie")
                            }
                            synchronized(movieCache) {
                                if (logger.enabled) {
                                    Log.d(
                                        if (logger === FlipboardLogger.main) FlipboardLogger.tag else FlipboardLogger.tag + ": " + logger.name,
                                        "Saving Movie to weak cache for url: $gifUrl"
                                    )
                                }
                                // Stored weakly, so later loads reuse the movie only while some
                                // drawable still holds it.
                                movieCache.put(gifUrl, WeakReference(movie))
                            }
                            MovieDrawable(movie)
                        }).doFinally {
                            // Removes the in-flight entry once the download ends in any way. Later
                            // loads then go to movieCache or start a new download.
                            removeCachedObservable(gifUrl)
                        }.observeOn(AndroidSchedulers.mainThread()).share()
                    if (logger.enabled) {
                        Log.d(
                            if (logger === FlipboardLogger.main) FlipboardLogger.tag else FlipboardLogger.tag + ": " + logger.name,
                            "Caching observable for url: $gifUrl, ${drawableCache.size} cached"
                        )
                    }
                    // Stored under the lock, so a concurrent call for the same URL finds this
                    // observable rather than starting a second download.
                    drawableCache[gifUrl] = observable
                    observable
                }
            }
            // Drawables arrive on the main thread, because observeOn comes before share, so the
            // view can be updated directly.
            return newDrawable.doOnNext(Consumer<Drawable> { drawable ->
                showGif(imageView, drawable, gifUrl)
            }).map(Function<Drawable, View> { imageView })
        }
    }

    /**
     * Prints the stack trace of a failed view load.
     */
    class ErrorLoggingObserver : EmptyConsumer<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }
}
