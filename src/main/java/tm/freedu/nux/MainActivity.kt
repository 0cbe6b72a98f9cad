package tm.freedu.nux

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * The start: one WebView showing the bundled page from [AssetServer.ORIGIN], with the bridges
 * NuxDevice, NuxUpdateBridge and NuxPage. Each new page gets a fresh [BridgeKey], handed to it once
 * in index.html.
 */
class MainActivity : Activity() {

    companion object {
        /** Content-Security-Policy of the page: its own scripts and styles only, no inline script. */
        const val CSP = "default-src 'self'; script-src 'self'; style-src 'self'; " +
            "img-src 'self' data:; connect-src 'self'; object-src 'none'; base-uri 'none'; " +
            "form-action 'none'; frame-ancestors 'none'"

        /** Placeholder in index.html that receives the page key. */
        const val KEY_SLOT = "%NUX_KEY%"

        /** Set when pinning was lifted for a system screen; the next resume pins again. */
        @Volatile var repinAfterSystem = false

        @Volatile private var current: MainActivity? = null
        @Volatile private var resumed = false

        /** True while the activity is in front. */
        fun front(): Boolean = resumed

        /** Tells the page that events wait for takeEvents. */
        fun pokeEvents() { current?.js("nuxEvents") }
    }

    private val key = BridgeKey()
    private lateinit var web: WebView
    private lateinit var server: AssetServer
    private var tts: NuxTts? = null
    private var otp: NuxOtp? = null

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        server = AssetServer(assets, CSP)
        web = WebView(this)
        web.setBackgroundColor(getColor(R.color.nux_bg))
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
        }
        web.webViewClient = Client()
        web.addJavascriptInterface(NuxDevice(this, key), "NuxDevice")
        web.addJavascriptInterface(NuxUpdateBridge(this, key), "NuxUpdateBridge")
        web.addJavascriptInterface(Page(), "NuxPage")
        setContentView(web)
        tts = NuxTts(this) { id, ev -> js("nuxTts", id, ev) }
        otp = NuxOtp(this) { code, outcome -> js("nuxOtp", code, outcome) }
        current = this
        web.loadUrl(AssetServer.ORIGIN + "/")
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (repinAfterSystem) {
            repinAfterSystem = false
            if (NuxStore.lockActive(this) && NuxStore.lockMode(this) == "pin") askPin()
        }
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onDestroy() {
        if (current === this) current = null
        tts?.shutdown()
        otp?.stop()
        web.destroy()
        super.onDestroy()
    }

    @Deprecated("Activity result API of the platform")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == NuxOtp.REQ) otp?.result(resultCode == RESULT_OK, data)
        else @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }

    /** Pins the screen (lock task). */
    fun askPin() = startLockTask()

    /** Calls window.[fn] of the page, if it has one, with string arguments, on the UI thread. */
    private fun js(fn: String, vararg args: String?) {
        val a = args.joinToString(",") { if (it == null) "null" else JSONObject.quote(it) }
        runOnUiThread { web.evaluateJavascript("window.$fn&&$fn($a)", null) }
    }

    private fun open(i: Intent) = try { startActivity(i) } catch (_: Exception) {}

    private inner class Client : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
            val u = req.url
            if (!server.handles(u)) return null
            if (!req.isForMainFrame) return server.serve(u, req.method)
            // A new page: a fresh key, handed to it once.
            key.rearm()
            return server.serve(u, req.method, KEY_SLOT to (key.take() ?: ""))
        }

        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            when (val l = NuxLinks.parse(req.url.toString())) {
                is NuxLinks.Tel -> open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + l.number)))
                is NuxLinks.Sms -> open(Intent(Intent.ACTION_SENDTO, Uri.parse(NuxLinks.smsToUri(l))))
                null -> {}
            }
            return !server.handles(req.url)
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            if (CertPin.allow(error, Uri.parse(BuildConfig.SERVER), BuildConfig.PREVIEW_CERT_SHA256)) handler.proceed()
            else handler.cancel()
        }
    }

    /** Page services: read aloud and SMS code consent. */
    inner class Page {
        @JavascriptInterface
        fun speak(id: String?, text: String?, lang: String?, rate: Double, pitch: Double): Boolean =
            tts?.speak(id ?: "", text ?: "", lang ?: "en", rate.toFloat(), pitch.toFloat()) ?: false

        @JavascriptInterface
        fun stopSpeaking() { tts?.stop() }

        @JavascriptInterface
        fun otpStart(k: String?): String {
            if (!key.ok(k)) return FORBIDDEN
            runOnUiThread { otp?.start() }
            return OK
        }

        @JavascriptInterface
        fun otpStop(k: String?): String {
            if (!key.ok(k)) return FORBIDDEN
            runOnUiThread { otp?.stop() }
            return OK
        }
    }
}

private const val OK = "{\"ok\":true}"
private const val FORBIDDEN = "{\"ok\":false,\"reason\":\"forbidden\"}"
