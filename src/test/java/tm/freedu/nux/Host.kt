package tm.freedu.nux

import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import tm.freedu.nux.stubs.AndroidKeyStoreStub
import tm.freedu.nux.stubs.NuxHost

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
        view = NuxHost.web(act.window.decorView)!!
        web = shadowOf(view)
        key = Regex("name=\"nux-key\" content=\"([^\"]*)\"").find(text(get("/")!!))!!.groupValues[1]
    }

    val device get() = web.getJavascriptInterface("NuxDevice") as NuxDevice
    val update get() = web.getJavascriptInterface("NuxUpdateBridge") as NuxUpdateBridge
    val page get() = web.getJavascriptInterface("NuxPage") as MainActivity.Page

    /** A request of the WebView to its client. */
    fun get(path: String, method: String = "GET", mainFrame: Boolean = true): WebResourceResponse? =
        web.webViewClient.shouldInterceptRequest(view, req(AssetServer.ORIGIN + path, method, mainFrame))

    fun req(url: String, method: String = "GET", mainFrame: Boolean = true) =
        NuxHost.request(url, method, mainFrame)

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

        /** Runs f with the device language set to tag (e.g. "fa", whose digits are not 0-9). */
        fun <T> inLocale(tag: String, f: () -> T): T {
            val was = java.util.Locale.getDefault()
            java.util.Locale.setDefault(java.util.Locale.forLanguageTag(tag))
            try { return f() } finally { java.util.Locale.setDefault(was) }
        }
    }
}
