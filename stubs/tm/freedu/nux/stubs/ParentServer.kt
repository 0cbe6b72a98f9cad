/*
 * STAND-IN, not product code: the parent server and the update host, one small HTTPS server on
 * 127.0.0.1:443 (com.sun.net.httpserver). Runs and tests map nux.example and updates.example to it
 * with -Djdk.net.hosts.file and trust its certificate (-Dnux.stub.keystore, alias stub, password
 * changeit) through javax.net.ssl.trustStore. Parent side: GET /api/inbox?after=N&wait=S and
 * GET /api/schedule with "Authorization: Bearer <token>", 401 for a token it was not given; the run
 * that starts it plays the parent (call, release, schedule). Update host: GET /download/<name> from
 * the folder [files]. Nothing is kept on disk besides that folder.
 */
package tm.freedu.nux.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ParentServer(
    val files: File = Files.createTempDirectory("nux-download").toFile(),
    val port: Int = 443,
) {
    private val lock = Object()
    private val tokens = HashSet<String>()
    private val items = ArrayList<Pair<Long, String>>()     // id to the item's JSON
    private var nextCall = 101L
    private var call: String? = null                        // the active call's JSON
    private var callId = 0L
    private var callEnd = 0L
    private var sched = """{"slots":[],"rules":[]}"""
    private var http: HttpsServer? = null
    private var pool: ExecutorService? = null

    fun start(): ParentServer {
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("nux.stub.keystore", "target/stub/server.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val p = Executors.newCachedThreadPool { r -> Thread(r, "parent-server").apply { isDaemon = true } }
        http = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = p
            createContext("/api/inbox") { ex -> authed(ex) { inbox(ex) } }
            createContext("/api/schedule") { ex -> authed(ex) { synchronized(lock) { sched } } }
            createContext("/download/") { ex -> download(ex) }
            start()
        }
        pool = p
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
    }

    /** A token the server accepts from now on. */
    fun token(t: String) = synchronized(lock) { tokens += t }

    /** The parent calls: an active call from [at] for [minutes], as an item too; gives the call id. */
    fun call(from: String, minutes: Int = 30, at: Long = System.currentTimeMillis()): Long = synchronized(lock) {
        callId = nextCall++
        callEnd = at + minutes * 60_000L
        val d = """"exp":"${iso(at + 900_000L)}","end":"${iso(callEnd)}","from":"$from""""
        call = """{"id":$callId,"at":"${iso(at)}",$d}"""
        add("call", at, """{"call_id":$callId,$d}""")
        callId
    }

    /** The parent releases [id] (the active call by default); the server no longer holds it. */
    fun release(id: Long = callId, by: String = "parent") = synchronized(lock) {
        if (id == callId) call = null
        add("release", System.currentTimeMillis(), """{"call_id":$id,"by":"$by","kind":"parent"}""")
    }

    /** A new schedule config, announced by a "schedule" item. */
    fun schedule(cfg: String) = synchronized(lock) {
        sched = cfg
        add("schedule", System.currentTimeMillis(), "{}")
    }

    /** A file served at /download/[name]. */
    fun put(name: String, data: ByteArray) = File(files, name).writeBytes(data)

    private fun add(type: String, at: Long, data: String) {
        val id = (items.lastOrNull()?.first ?: 0L) + 1
        items += id to """{"id":$id,"type":"$type","at":"${iso(at)}","data":$data}"""
        lock.notifyAll()
    }

    // Long-poll: with nothing after a known cursor it waits up to wait seconds for a new item.
    private fun inbox(ex: HttpExchange): String = synchronized(lock) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val after = q["after"]?.toLongOrNull() ?: -1L
        val until = System.currentTimeMillis() + (q["wait"]?.toLongOrNull() ?: 0L).coerceIn(0L, 60L) * 1000
        fun head() = items.lastOrNull()?.first ?: 0L
        while (after >= 0 && head() == after && System.currentTimeMillis() < until) {
            lock.wait(maxOf(1L, until - System.currentTimeMillis()))
        }
        val now = System.currentTimeMillis()
        val list = if (after < 0) "" else items.filter { it.first > after }.joinToString(",") { it.second }
        val c = call?.takeIf { callEnd > now }?.let { ""","call":$it""" } ?: ""
        """{"now":"${iso(now)}","head":${head()},"items":[$list]$c}"""
    }

    private fun authed(ex: HttpExchange, body: () -> String) {
        val t = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (t == null || !synchronized(lock) { t in tokens }) return send(ex, 401, "{}".toByteArray())
        send(ex, 200, body().toByteArray())
    }

    private fun download(ex: HttpExchange) {
        val f = File(files, ex.requestURI.path.removePrefix("/download/"))
        if (f.parentFile != files || !f.isFile) send(ex, 404, ByteArray(0))
        else send(ex, 200, f.readBytes(), if (f.name.endsWith(".json")) "application/json" else "application/octet-stream")
    }

    private fun send(ex: HttpExchange, code: Int, b: ByteArray, type: String = "application/json") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
        ex.close()
    }

    companion object {
        private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

        /**
         * Standalone: the arguments are the tokens it accepts (-Dnux.stub.files=DIR for /download/).
         * Lines on stdin play the parent: "call NICK [MIN]", "release [CALL_ID]", "schedule JSON",
         * "token T", "quit".
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = ParentServer(System.getProperty("nux.stub.files")?.let { File(it) }
                ?: Files.createTempDirectory("nux-download").toFile()).start()
            args.forEach { s.token(it) }
            println("parent server and update host on https://127.0.0.1:${s.port}, /download/ from ${s.files}")
            for (line in generateSequence { readLine() }) {
                val w = line.trim().split(Regex("\\s+"), limit = 3)
                when (w[0]) {
                    "call" -> println("call " + s.call(w.getOrElse(1) { "parent" }, w.getOrNull(2)?.toIntOrNull() ?: 30))
                    "release" -> s.release(w.getOrNull(1)?.toLongOrNull() ?: s.callId)
                    "schedule" -> s.schedule(line.trim().removePrefix("schedule").trim())
                    "token" -> s.token(w.getOrElse(1) { "" })
                    "quit" -> break
                }
            }
            s.stop()
        }
    }
}
