package tm.freedu.nux

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * Serves bundled APK assets under `web/` at the fixed origin `https://localhost`.
 * Only the exact origin is handled, only GET/HEAD are served, and paths that could
 * leave `web/` are refused.
 */
class AssetServer(
    private val assets: AssetManager,
    private val csp: String,
) {
    companion object {
        /** The fixed HTTPS origin the bundled assets are served under. */
        const val ORIGIN = "https://localhost"
        // Policy for script responses: workers blocked, WebAssembly compilation allowed
        // via 'wasm-unsafe-eval', connections limited to this origin.
        const val CSP_WORKER =
            "default-src 'self'; script-src 'self' 'wasm-unsafe-eval'; " +
            "connect-src 'self'; worker-src 'none'; object-src 'none'"

        // MIME by file extension. Anything unknown is served as a generic binary blob.
        private val MIME = mapOf(
            "html" to "text/html",
            "js" to "text/javascript",
            "mjs" to "text/javascript",
            "css" to "text/css",
            "json" to "application/json",
            "txt" to "text/plain",
            "svg" to "image/svg+xml",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "webp" to "image/webp",
            "gif" to "image/gif",
            "ico" to "image/x-icon",
            "woff2" to "font/woff2",
            "woff" to "font/woff",
            "ttf" to "font/ttf",
            "mp3" to "audio/mpeg",
            "ogg" to "audio/ogg",
            "wav" to "audio/wav",
            "mp4" to "video/mp4",
            "webm" to "video/webm",
        )

        // Extensions whose responses carry charset=utf-8.
        private val TEXT = setOf("html", "js", "mjs", "css", "json", "txt", "svg")

        /**
         * Map a URL path to its `web/` asset path, or null if it must not be served.
         * Rejects any `.`/`..` or backslash segment (no traversal out of web/) and
         * NUL, and treats a trailing `/` as `index.html`.
         */
        fun assetPath(path: String?): String? {
            // A null or empty path is treated as the root, so it serves web/index.html.
            var p = path ?: "/"
            if (p.isEmpty()) p = "/"
            // A directory path gets index.html appended: "/docs/" becomes "web/docs/index.html".
            if (p.endsWith("/")) p += "index.html"
            // Empty segments are dropped, so "//a///b" collapses to "web/a/b".
            val segs = p.split('/').filter { it.isNotEmpty() }
            if (segs.isEmpty()) return null
            for (s in segs) {
                // Uri.path is already percent-decoded, so an encoded "%2e%2e" reaches this check
                // as "..".
                if (s == "." || s == ".." || s.contains('\\') || s.contains('\u0000')) {
                    return null
                }
            }
            return "web/" + segs.joinToString("/")
        }
    }

    /** True only for the exact allowlisted origin. */
    fun handles(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host == "localhost" && uri.port == -1

    /**
     * Build the response for [uri]. Only GET/HEAD are served; anything else is 405.
     * Missing assets return 404.
     *
     * [subst] optionally string-replaces a placeholder token in the bundled file's
     * content before it is served.
     */
    fun serve(uri: Uri, method: String?, subst: Pair<String, String>? = null): WebResourceResponse {
        // A null method is served like GET.
        if (method != null && method != "GET" && method != "HEAD") {
            return fail(405, "Method Not Allowed")
        }
        // Refused paths get 403, kept distinct from the 404 for a missing asset.
        val full = assetPath(uri.path) ?: return fail(403, "Forbidden")
        // The extension is taken from the last dot and lowercased: "web/app.JS" gives "js". A name
        // with no dot gives "".
        val ext = full.substringAfterLast('.', "").lowercase()
        val input = try {
            if (subst == null) {
                // Straight stream from the APK.
                assets.open(full)
            } else {
                // With a substitution the whole file is read into memory. Every occurrence is
                // replaced, matching case exactly.
                val text = assets.open(full).use { String(it.readBytes(), Charsets.UTF_8) }
                    .replace(subst.first, subst.second, ignoreCase = false)
                ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))
            }
        } catch (_: IOException) {
            // Any failure to open the asset, including a missing file, is reported as 404.
            return fail(404, "Not Found")
        }

        return try {
            val headers = mutableMapOf<String, String>().apply {
                put("X-Content-Type-Options", "nosniff")
                put("Cache-Control", "no-cache")
                // Content-Security-Policy is attached only to html, mjs and js responses.
                when (ext) {
                    "html" -> put("Content-Security-Policy", csp)
                    "mjs", "js" -> put("Content-Security-Policy", CSP_WORKER)
                }
            }
            val mime = MIME[ext] ?: "application/octet-stream"
            // Binary types get no charset.
            val encoding = if (ext in TEXT) "utf-8" else null
            WebResourceResponse(mime, encoding, 200, "OK", headers, input)
        } catch (_: IOException) {
            fail(404, "Not Found")
        }
    }

    /**
     * Error responses have an empty body and are marked no-store, so an error is not cached.
     */
    private fun fail(code: Int, reason: String) = WebResourceResponse(
        "text/plain",
        "utf-8",
        code,
        reason,
        mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(ByteArray(0)),
    )
}
