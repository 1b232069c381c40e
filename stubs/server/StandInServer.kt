// Stand-in for the app's servers (content API "Flap", static/config files, Flint ad server, ATS identity
// service, Jira issue tracker, push-token registration): one loopback HTTP server, started by tests and the start runner.
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.InflaterInputStream

/**
 * The running server. Every service lives on the same host; point the app's base-URL settings at
 * the matching property: [flapBaseUrl] (FlapBaseUrlSettings, app.flap config), [flintBaseUrl]
 * (FlintOverrides; its paths start with "/"), [adContentBaseUrl], [atsBaseUrl], [jiraBaseUrl].
 */
class StandInServer private constructor(private val http: HttpServer, private val executor: ExecutorService, val store: Store) {
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"
    /** Without the trailing "/", as the app's own Flap URLs: its older request API appends paths that start with "/". */
    val flapBaseUrl: String get() = baseUrl.removeSuffix("/")
    val flintBaseUrl: String get() = baseUrl
    val adContentBaseUrl: String get() = baseUrl
    val atsBaseUrl: String get() = baseUrl + "ats/"
    val jiraBaseUrl: String get() = baseUrl + "rest/api/2/"

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    companion object {
        /** Starts on 127.0.0.1 with a free port (or [port]) and the shipped data files. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            val store = Store()
            val server = StandInServer(http, executor, store)
            store.baseUrl = server.baseUrl
            store.load()
            val routes = Routes(store)
            FlapRoutes(store).register(routes)
            OtherRoutes(store).register(routes)
            http.executor = executor
            http.createContext("/") { exchange -> routes.handle(exchange) }
            http.start()
            return server
        }
    }
}

/** Runs the stand-in until the process is stopped. */
fun main(args: Array<String>) {
    val server = StandInServer.start(args.firstOrNull()?.toInt() ?: 0)
    println("stand-in server: ${server.baseUrl}")
    Thread.currentThread().join()
}

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** One request: path without the leading "/", query and form values (both lists, query first). */
class Req(val method: String, val path: String, val headers: Map<String, String>, val query: Map<String, List<String>>,
          val form: Map<String, List<String>>, val body: ByteArray, val contentType: String) {
    var groups: List<String> = emptyList()

    fun all(name: String): List<String> = query[name].orEmpty() + form[name].orEmpty()
    fun param(name: String): String? = all(name).firstOrNull()
    fun int(name: String, default: Int): Int = param(name)?.toIntOrNull() ?: default
    fun bool(name: String): Boolean = param(name) == "true" || param(name) == "1"
    fun header(name: String): String? = headers[name.lowercase()]

    /** The acting user: the `userid` parameter, else the uid path segment. */
    val uid: Long get() = param("userid")?.toLongOrNull() ?: groups.lastOrNull()?.toLongOrNull() ?: 0L
    fun bodyText(): String = String(body, Charsets.UTF_8)
}

class Res(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8",
          val headers: Map<String, String> = emptyMap())

fun json(value: Any?, status: Int = 200, headers: Map<String, String> = emptyMap()): Res =
    Res(status, gson.toJson(value).toByteArray(Charsets.UTF_8), headers = headers)

/** Several JSON values one after another, one per line, as the streaming feed endpoints send them. */
fun jsonStream(values: List<Any?>): Res =
    Res(200, values.joinToString("\n") { gson.toJson(it) }.toByteArray(Charsets.UTF_8))

/** Flap's common result fields. */
fun ok(vararg fields: Pair<String, Any?>): MutableMap<String, Any?> =
    linkedMapOf<String, Any?>("success" to true, "code" to 200).apply { fields.forEach { (k, v) -> if (v != null) put(k, v) } }

fun fail(errorcode: Int, errormessage: String): MutableMap<String, Any?> =
    linkedMapOf("success" to false, "code" to 200, "errorcode" to errorcode, "errormessage" to errormessage)

class Routes(private val store: Store) {
    private class Route(val method: String?, val pattern: Regex, val handler: (Req) -> Res)

    private val routes = mutableListOf<Route>()

    /** [path] is a regex on the path without the leading "/"; its groups land in [Req.groups]. */
    fun on(method: String?, path: String, handler: (Req) -> Res) {
        routes += Route(method, Regex(path), handler)
    }

    /** A Flap endpoint: "v1/x/y" followed by an optional "/{uid}" segment. */
    fun flap(method: String?, path: String, handler: (Req) -> Res) = on(method, "$path(?:/([^/]*))?", handler)

    fun handle(exchange: HttpExchange) {
        val res = try {
            val req = parse(exchange)
            store.log(req)
            val route = routes.firstOrNull { (it.method == null || it.method == req.method || (it.method == "GET" && req.method == "HEAD")) && it.pattern.matches(req.path) }
            if (route == null) {
                json(fail(404, "no such endpoint: ${req.method} /${req.path}"), 404)
            } else {
                req.groups = route.pattern.matchEntire(req.path)!!.groupValues.drop(1)
                synchronized(store) { route.handler(req) }
            }
        } catch (e: Exception) {
            json(fail(500, e.toString()), 500)
        }
        exchange.responseHeaders.add("Content-Type", res.contentType)
        exchange.responseHeaders.add("X-Flipboard-Server", "stand-in")
        res.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        if (res.status == 304 || exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(res.status, -1)
        } else {
            exchange.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
            exchange.responseBody.use { it.write(res.body) }
        }
        exchange.close()
    }

    private fun parse(exchange: HttpExchange): Req {
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        var body = exchange.requestBody.readBytes()
        if (headers["content-encoding"]?.contains("deflate") == true && body.isNotEmpty()) {
            body = InflaterInputStream(body.inputStream()).readBytes()
        }
        val contentType = headers["content-type"].orEmpty()
        val form = if (contentType.startsWith("application/x-www-form-urlencoded")) decodeForm(String(body, Charsets.UTF_8)) else emptyMap()
        return Req(exchange.requestMethod.uppercase(), exchange.requestURI.rawPath.removePrefix("/").let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") },
            headers, decodeForm(exchange.requestURI.rawQuery.orEmpty()), form, body, contentType)
    }
}

fun decodeForm(text: String): Map<String, List<String>> {
    val out = linkedMapOf<String, MutableList<String>>()
    for (pair in text.split('&')) {
        if (pair.isEmpty()) continue
        val eq = pair.indexOf('=')
        val key = URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), "UTF-8")
        val value = if (eq < 0) "" else URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
        out.getOrPut(key) { mutableListOf() } += value
    }
    return out
}

/** One part of a multipart body: its content-disposition name and filename, and its bytes. */
class Part(val name: String?, val filename: String?, val contentType: String?, val bytes: ByteArray)

fun parseMultipart(req: Req): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(req.contentType)?.groupValues?.get(1) ?: return emptyList()
    // ISO-8859-1 maps every byte to one char, so offsets in the text are offsets in the body.
    val text = String(req.body, Charsets.ISO_8859_1)
    return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
        val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val head = chunk.substring(0, headerEnd)
        val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        Part(Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
            Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
            head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim(),
            content.toByteArray(Charsets.ISO_8859_1))
    }
}

/** A small solid-colour PNG, the colour taken from [seed]. */
fun png(seed: String, width: Int, height: Int): ByteArray {
    val rgb = seed.hashCode()
    val raw = ByteArrayOutputStream()
    repeat(height) {
        raw.write(0)
        repeat(width) { raw.write(rgb shr 16 and 0xff); raw.write(rgb shr 8 and 0xff); raw.write(rgb and 0xff) }
    }
    val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
    val idat = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer))
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        out.write(int32(data.size))
        val typed = type.toByteArray(Charsets.US_ASCII) + data
        out.write(typed)
        out.write(int32(CRC32().apply { update(typed) }.value.toInt()))
    }
    chunk("IHDR", int32(width) + int32(height) + byteArrayOf(8, 2, 0, 0, 0))
    chunk("IDAT", idat.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

private fun int32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
