package tm.freedu.nux

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import tm.freedu.nux.stubs.AndroidKeyStoreStub

/** MainActivity as Robolectric starts it, and what it registered on its WebView. */
class Host {
    val ctl: ActivityController<MainActivity>
    val act: MainActivity
    val view: WebView
    val web: ShadowWebView
    /** The page key, read from the page as served (as the page's script reads it). */
    val key: String

    init {
        AndroidKeyStoreStub.install()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = ctl.get()
        view = find(act.window.decorView)!!
        web = shadowOf(view)
        key = Regex("name=\"nux-key\" content=\"([^\"]*)\"").find(text(get("/")!!))!!.groupValues[1]
    }

    val device get() = web.getJavascriptInterface("NuxDevice") as NuxDevice
    val update get() = web.getJavascriptInterface("NuxUpdateBridge") as NuxUpdateBridge
    val page get() = web.getJavascriptInterface("NuxPage") as MainActivity.Page

    /** A request of the WebView to its client. */
    fun get(path: String, method: String = "GET", mainFrame: Boolean = true): WebResourceResponse? =
        web.webViewClient.shouldInterceptRequest(view, req(AssetServer.ORIGIN + path, method, mainFrame))

    fun req(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    companion object {
        /** The exit-PIN verifier the page makes (pbkdf2-sha256), as JSON. */
        fun pin(pin: String): String {
            val salt = ByteArray(16) { it.toByte() }
            val spec = javax.crypto.spec.PBEKeySpec(pin.toCharArray(), salt, 100_000, 256)
            val hash = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            val b = java.util.Base64.getUrlEncoder().withoutPadding()
            return org.json.JSONObject().put("alg", "pbkdf2-sha256").put("iter", 100_000)
                .put("salt", b.encodeToString(salt)).put("hash", b.encodeToString(hash)).toString()
        }

        fun text(r: WebResourceResponse) = String(r.data.readBytes(), Charsets.UTF_8)

        private fun find(v: android.view.View): WebView? = when (v) {
            is WebView -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
    }
}
