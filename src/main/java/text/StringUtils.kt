package text

import androidx.core.text.HtmlCompat
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

/**
 * String checks and small number helpers, and the thread hops for observables: work on a
 * background thread ([subscribeOnIo]), results on the main thread ([observeOnMain]).
 */
object StringUtils {

    @JvmStatic
    fun trim(value: String): String = value.trim()

    /** [value] trimmed, or null when nothing is left. */
    @JvmStatic
    fun trimOrNull(value: String): String? = value.trim().ifEmpty { null }

    /** [value] trimmed, or null when nothing is left. */
    @JvmStatic
    fun normalize(value: String): String? = trimOrNull(value)

    /** The display form of a name: trimmed, or null when nothing is left. */
    @JvmStatic
    fun displayName(value: String): String? = trimOrNull(value)

    @JvmStatic
    fun isBlank(value: String?): Boolean = value == null || value.isBlank()

    @JvmStatic
    fun nullIfEmpty(value: String?): String? = if (value.isNullOrEmpty()) null else value

    @JvmStatic
    fun nullIfBlank(value: String?): String? = if (value.isNullOrBlank()) null else value

    /** [value] without control characters, so it shows as one plain line. */
    fun sanitize(value: String): String = value.filterNot { it.isISOControl() }.trim()

    @JvmStatic
    fun isNotEmpty(value: Collection<*>?): Boolean = !value.isNullOrEmpty()

    @JvmStatic
    fun isNotNullOrEmpty(value: Collection<*>?): Boolean = !value.isNullOrEmpty()

    @JvmStatic
    fun startsWith(value: String?, prefix: String): Boolean = value != null && value.startsWith(prefix)

    /** The same URL over plain http. */
    @JvmStatic
    fun toUnsecureUrl(url: String): String =
        if (url.startsWith("https://")) "http://" + url.substring("https://".length) else url

    /** The text of an HTML string, without its markup. */
    @JvmStatic
    fun toPlainText(html: String): String = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

    /** The value between [from] and [to] at [fraction] of the way. */
    @JvmStatic
    fun lerp(fraction: Float, from: Float, to: Float): Float = from + (to - from) * fraction

    @JvmStatic
    fun interpolate(fraction: Float, from: Float, to: Float): Float = lerp(fraction, from, to)

    /** Where [value] lies between [min] and [max], as a fraction. */
    @JvmStatic
    fun normalize(value: Float, min: Float, max: Float): Float = (value - min) / (max - min)

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /** Subscribes on the I/O thread pool. */
    @JvmStatic
    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    @JvmName("subscribeOnIoExt")
    fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> subscribeInBackground(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    fun <T : Any> toObservable(observable: Observable<T>): Observable<T> = observable.hide()

    @JvmStatic
    @JvmName("subscribeOnComputationExt")
    fun <T : Any> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())

    /** Delivers to the main thread. */
    @JvmStatic
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> =
        observable.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    @JvmName("observeOnMainExt")
    fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> observeOnMainThread(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    /** Work on the I/O thread pool, results on the main thread. */
    @JvmStatic
    fun <T : Any> applySchedulers(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))

    /**
     * A network request: sent on the I/O thread pool, its response read there too; refused (it fails) while the
     * network manager has the API off: no connection, or mobile data not to be used off wifi.
     */
    @JvmStatic
    fun <T : Any> applyRequestSchedulers(observable: Observable<T>): Observable<T> = subscribeOnIo(Observable.defer {
        if (FlipboardManager.instance.networkManager.isNetworkAvailable()) observable else Observable.error(IOException("network not available"))
    })

    /** Parsing: done on the computation thread pool. */
    @JvmStatic
    fun <T : Any> applyParsingSchedulers(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(Schedulers.computation())
}
