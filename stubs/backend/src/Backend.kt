// Stand-in for the app's REST backend, used by the tests and the start command:
// the HTTP server on 127.0.0.1 (POST /api/<path> with JSON, GET /images/<name>), the test-facing
// Backend object and main(). Run: java -cp ... com.zaltano.hellosmart.backend.BackendKt 8080
package com.zaltano.hellosmart.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object Backend {
    private var server: HttpServer? = null

    /** Starts once on 127.0.0.1 (port 0 = any free port); later calls return the running port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        server?.let { return it.address.port }
        Store.ensureLoaded()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.start()
        server = s
        return s.address.port
    }

    val baseUrl: String get() = "http://127.0.0.1:${start()}/api/"

    /** For the tests: while set, API calls get this HTTP status with no body, or, for -1, no answer at all. */
    @Volatile var outage: Int? = null

    /** Reloads the seed data and drops sessions, OTPs, the outbox and any outage. */
    fun reset() { outage = null; Store.reset() }

    /** (mobile, text) of every SMS "sent" since the last reset. */
    val outbox: List<Pair<String, String>> get() = synchronized(Store) { Store.outbox.toList() }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/images/")) {
            val png = if (ex.requestMethod == "GET" || ex.requestMethod == "HEAD") Store.image(path.removePrefix("/images/")) else null
            if (png == null) return send(ex, 404, "text/plain", "Not found".toByteArray())
            ex.responseHeaders.set("Content-Type", "image/png")
            if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(200, -1) else send(ex, 200, "image/png", png)
            return
        }
        outage?.let { if (it > 0) ex.sendResponseHeaders(it, -1); return }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
        val reply = synchronized(Store) {
            Store.ensureLoaded()
            answer(ex.requestMethod, path, body, host)
        }
        send(ex, 200, "application/json; charset=UTF-8", Store.json.serializeNulls().toJson(reply).toByteArray(Charsets.UTF_8))
    }

    /** The JSON reply to one API call: always the route's full shape, SUCCESS or ERROR. */
    private fun answer(method: String, path: String, body: String, host: String): Map<String, Any?> {
        val route = routes[path.removePrefix("/api/")].takeIf { path.startsWith("/api/") }
            ?: return error(null, "404", "Unknown endpoint $path.")
        if (method != "POST") return error(route.shape, "400", "Use POST for this endpoint.")
        val json = try {
            if (body.isBlank()) emptyMap() else Store.json.fromJson(body) ?: emptyMap()
        } catch (e: Exception) {
            return error(route.shape, "400", "The request body is not a JSON object.")
        }
        return try {
            base(route.shape).apply { putAll(route.handle(Req(json, host))) }
        } catch (e: ApiError) {
            error(route.shape, e.code, e.message ?: "Error.")
        } catch (e: Exception) {
            error(route.shape, "400", "The request could not be processed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun error(shape: Shape?, code: String, message: String): Map<String, Any?> =
        (shape?.let(::base) ?: linkedMapOf()).apply {
            put("responseCode", code); put("responseMessage", message); put("responseClass", "ERROR")
        }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Starts on args[0] (default 8080), prints the base URL and keeps running. */
fun main(args: Array<String>) {
    Backend.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Backend stand-in listening at ${Backend.baseUrl}")
    Thread.currentThread().join()
}
