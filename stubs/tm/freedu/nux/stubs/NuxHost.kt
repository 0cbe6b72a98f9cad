/*
 * STAND-IN host, not product code: runs the app the way a device would start it, inside Robolectric
 * (the host here), with the Keystore stand-in installed. Builds MainActivity through create, start
 * and resume and prints the URL its screen loaded, the start of the page as served and status().
 * Run: mvn -q test-compile exec:exec
 */
package tm.freedu.nux.stubs

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tm.freedu.nux.MainActivity
import tm.freedu.nux.NuxDevice
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class NuxHost {
    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(NuxHost::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }

        /** The WebView the screen shows. */
        fun web(v: View): WebView? = when (v) {
            is WebView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { web(v.getChildAt(it)) }
            else -> null
        }

        /** A request as the WebView hands it to its client. */
        fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
    }

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val act = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        val view = web(act.window.decorView)!!
        val sw = shadowOf(view)
        val url = sw.lastLoadedUrl
        println("loaded: $url")
        // The WebView asks its client for the page, as it does on a device.
        val res = sw.webViewClient.shouldInterceptRequest(view, request(url))!!
        println("served: ${res.statusCode} ${res.mimeType} ${res.responseHeaders}")
        println(String(res.data.readBytes(), Charsets.UTF_8).take(600))
        println("status(): " + (sw.getJavascriptInterface("NuxDevice") as NuxDevice).status())
    }
}
