/*
 * Stand-in for the Cipher backend server, which can't be had here. It serves the app's HTTP API,
 * attachment blobs, the /ws realtime socket, the LiveKit stand-in's rooms (/rtc) and app updates
 * from memory, on okhttp's MockWebServer with a dispatcher that does the work of each request.
 * Mail can't be sent: verification and reset codes are printed instead.
 */
package stubs.server

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import uk.co.beltebex.cipher.data.dto.AppVersionManifest

/**
 * The stand-in server. `StandInServer(updatesDir = dir).start()` listens on a free loopback port
 * (or [port]); every URL it hands out is absolute under [baseUrl].
 */
class StandInServer(
    private val updatesDir: File? = null,
    private val port: Int = 0,
    /** Access-token lifetime in seconds; a test may shorten it to drive the refresh path. */
    internal val accessTtlSeconds: Int = 3600,
) : Closeable {
    internal val moshi: Moshi = Moshi.Builder().build()
    internal val lock = Any()
    internal val state = State()
    private val web = MockWebServer()
    private val routes = mutableListOf<Route>()

    /** e.g. "http://127.0.0.1:PORT" (no trailing slash). */
    lateinit var baseUrl: String
        private set

    internal val wsBaseUrl: String get() = baseUrl.replaceFirst("http", "ws")

    fun start(): StandInServer {
        accountRoutes()
        conversationRoutes()
        realtimeRoutes()
        updateRoutes()
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        val host = InetAddress.getLoopbackAddress()
        web.start(host, port)
        baseUrl = "http://${host.hostAddress}:${web.port}"
        return this
    }

    override fun close() {
        synchronized(lock) {
            // Server-side sockets have no call to cancel; close them, then the listener stops.
            state.devices.values.forEach { d -> d.sockets.forEach { it.close(1001, "server stopping") } }
            state.rooms.values.forEach { r -> r.values.forEach { it.close(1001, "server stopping") } }
        }
        web.shutdown()
    }

    /** The last verification or reset code "mailed" to [email]. */
    fun lastCode(email: String): String? = synchronized(lock) { state.lastCodes[email.trim().lowercase()] }

    /** The FCM data maps the server would have pushed to [deviceId], oldest first. */
    fun pushesFor(deviceId: String): List<Map<String, String>> =
        synchronized(lock) { state.devices[deviceId]?.pushes?.toList().orEmpty() }

    internal fun route(method: String, pattern: String, auth: Boolean = true, handler: Call.() -> MockResponse) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes += Route(method, regex, names, auth, handler)
    }

    private fun handle(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request for takeRequest(); drop them so a long run stays small.
        while (web.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val url = request.requestUrl ?: return error(400, "bad request")
        val path = url.pathSegments.joinToString("/")
        var known = false
        for (r in routes) {
            val m = r.regex.matchEntire(path) ?: continue
            known = true
            if (r.method != request.method) continue
            return try {
                synchronized(lock) {
                    state.sweep()
                    val call = Call(this, request, url, r.names.zip(m.groupValues.drop(1)).toMap())
                    if (r.auth) call.authenticate()
                    r.handler(call)
                }
            } catch (e: HttpError) {
                error(e.code, e.message ?: "error")
            } catch (e: JsonDataException) {
                error(400, e.message ?: "bad json")
            } catch (e: JsonEncodingException) {
                error(400, e.message ?: "bad json")
            } catch (e: java.io.EOFException) {
                error(400, "empty body")
            } catch (e: Exception) {
                e.printStackTrace()
                error(500, e.toString())
            }
        }
        return error(if (known) 405 else 404, "no route for ${request.method} /$path")
    }

    internal fun error(code: Int, message: String): MockResponse =
        json(mapOf("error" to message)).setResponseCode(code)

    internal fun json(value: Any, type: java.lang.reflect.Type = value.javaClass): MockResponse {
        val t = if (value is Map<*, *>) Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java) else type
        val adapter: JsonAdapter<Any> = moshi.adapter(t)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(adapter.toJson(value))
    }

    internal inline fun <reified T> jsonList(list: List<T>): MockResponse =
        json(list, Types.newParameterizedType(List::class.java, T::class.java))

    /** Plain 200 with an empty body: the app's Unit calls discard it. */
    internal fun ok(): MockResponse = MockResponse().setResponseCode(200)

    internal fun bytes(blob: Blob): MockResponse =
        MockResponse().setHeader("Content-Type", blob.contentType).setBody(Buffer().write(blob.bytes))

    internal fun avatarUrl(a: Account): String? = a.avatar?.let { "$baseUrl/avatars/accounts/${a.id}?v=${a.avatarVersion}" }

    internal fun avatarUrl(c: Conversation): String? = c.avatar?.let { "$baseUrl/avatars/conversations/${c.id}?v=${c.avatarVersion}" }

    /** Updates: latest.json in [updatesDir] names its APK by file name; the answer makes it absolute and adds its digest. */
    private fun updateRoutes() {
        route("GET", "download/latest.json", auth = false) {
            val file = updatesDir?.resolve("latest.json")?.takeIf { it.isFile } ?: fail(404, "no update published")
            val m = body<AppVersionManifest>(file.readText())
            val apk = apkFile(m.apk_url.substringAfterLast('/'))
            val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
            json(m.copy(apk_url = "$baseUrl/download/${apk.name}", sha256 = sha))
        }
        route("GET", "download/{file}", auth = false) {
            val apk = apkFile(param("file"))
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(apk.readBytes()))
        }
    }

    private fun apkFile(name: String): File {
        val dir = updatesDir ?: fail(404, "no updates folder")
        if (name.contains('/') || name.startsWith(".")) fail(404, "not found")
        return dir.resolve(name).takeIf { it.isFile } ?: fail(404, "not found")
    }

    internal class Route(
        val method: String,
        val regex: Regex,
        val names: List<String>,
        val auth: Boolean,
        val handler: Call.() -> MockResponse,
    )
}

internal class HttpError(val code: Int, message: String) : RuntimeException(message)

internal fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)

/** One request being served, with the signed-in caller once [authenticate] has run. */
internal class Call(val server: StandInServer, val request: RecordedRequest, val url: HttpUrl, val params: Map<String, String>) {
    private var session: Session? = null
    val state: State get() = server.state
    val me: Account get() = state.accounts.getValue(session!!.accountId)
    val device: Device get() = state.devices.getValue(session!!.deviceId)
    val text: String by lazy { request.body.clone().readUtf8() }

    fun authenticate() {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val s = token?.let { state.byAccess[it] }
        if (s == null || !s.accessExpiresAt.isAfter(now())) fail(401, "unauthorized")
        session = s
        device.lastSeenAt = now()
    }

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = url.queryParameter(name)

    inline fun <reified T> body(): T = body(text)

    inline fun <reified T> body(json: String): T =
        server.moshi.adapter(T::class.java).fromJson(json) ?: fail(400, "missing body")

    /** The multipart parts of the request by name: bytes and content type. */
    fun parts(): Map<String, Blob> {
        val type = request.getHeader("Content-Type")?.toMediaTypeOrNull()
        val boundary = type?.parameter("boundary") ?: fail(400, "multipart body expected")
        val out = mutableMapOf<String, Blob>()
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())
                    ?.groupValues?.get(1) ?: continue
                out[name] = Blob(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
            }
        }
        return out
    }

    fun file(): Blob = parts()["file"] ?: fail(400, "part 'file' missing")
}

/**
 * Runs the stand-in until killed: `main(PORT [UPDATES_DIR])`, port 8080 by default. Prints its base
 * URL, and each mail code it "sends".
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val updates = args.getOrNull(1)?.let { File(it) }
    val server = StandInServer(updatesDir = updates, port = port).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println("Cipher stand-in server at ${server.baseUrl}/ (WebSocket ${server.wsBaseUrl}/ws)")
    CountDownLatch(1).await()
}
