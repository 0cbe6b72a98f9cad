/*
 * Checks the services MainActivity joins to its page: read aloud with progress callbacks, SMS
 * codes through the SMS Retriever consent flow, tel and sms links, refusal of an untrusted server
 * certificate, and the event poke. Results reach the page as JavaScript evaluated on the WebView,
 * so each test reads the last script after idling the main looper.
 */
package tm.freedu.nux

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.SslErrorHandler
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Issue 6: the page services MainActivity joins: read aloud, SMS code, links, pinned certificate, event poke. */
@RunWith(RobolectricTestRunner::class)
class NuxPageTest {
    private val h = Host()
    private val main = shadowOf(Looper.getMainLooper())
    private fun lastJs() = h.web.lastEvaluatedJavascript

    @Test fun readAloudReachesTheEngineAndReportsProgress() {
        // Before the engine reports init, speak refuses.
        assertFalse(h.page.speak("u0", "too early", "en", 1.0, 1.0))
        // Only UK English is offered, and then init succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(h.page.speak("u1", "Hello", "en-US", 1.0, 1.0))
        assertEquals("Hello", tts.lastSpokenText)
        assertEquals(Locale.US, tts.currentLanguage)
        assertTrue(h.page.speak("u2", "Salam", "tk", 1.0, 1.0))
        assertEquals(Locale.UK, tts.currentLanguage)   // not English: the English voice
        // Completion of an utterance reaches the page as nuxTts with its id once the main looper
        // runs.
        tts.utteranceProgressListener.onDone("u2")
        main.idle()
        assertEquals("window.nuxTts&&nuxTts(\"u2\",\"done\")", lastJs())
        // Tearing the activity down shuts the engine down.
        h.ctl.pause().stop().destroy()
        assertTrue(tts.isShutdown)
    }

    @Test fun smsConsentWithoutPlayServicesEndsInError() {
        assertEquals("forbidden", JSONObject(h.page.otpStart("nope")).getString("reason"))
        // With no Play services present, the page must get the error callback within 10 s.
        h.page.otpStart(h.key)
        val end = System.currentTimeMillis() + 10_000
        while (lastJs() != OTP_ERROR && System.currentTimeMillis() < end) { main.idle(); Thread.sleep(50) }
        assertEquals(OTP_ERROR, lastJs())
    }

    @Test fun smsConsentBroadcastAsksAndHandsTheCode() {
        consent(CommonStatusCodes.SUCCESS)
        // A successful broadcast opens the consent screen with NuxOtp.REQ. An OK result's message
        // yields the code 482913 for the page.
        val asked = shadowOf(h.act).nextStartedActivityForResult
        assertEquals(NuxOtp.REQ, asked.requestCode)
        shadowOf(h.act).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code 482913"))
        main.idle()
        assertEquals("window.nuxOtp&&nuxOtp(\"482913\",\"ok\")", lastJs())

        consent(CommonStatusCodes.SUCCESS)
        // A cancelled consent reaches the page as denied with no code.
        shadowOf(h.act).receiveResult(shadowOf(h.act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        main.idle()
        assertEquals("window.nuxOtp&&nuxOtp(null,\"denied\")", lastJs())

        // A timeout status reaches the page directly after the broadcast.
        consent(CommonStatusCodes.TIMEOUT)
        assertEquals("window.nuxOtp&&nuxOtp(null,\"timeout\")", lastJs())
    }

    @Test fun telAndSmsLinksOpenTheirApps() {
        val client = h.web.webViewClient
        // tel: opens the dialer, and the load is consumed.
        assertTrue(client.shouldOverrideUrlLoading(h.view, h.req("tel:112")))
        var i = shadowOf(h.act).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, i.action); assertEquals("tel:112", i.dataString)
        // sms: is sent as smsto: for SENDTO, with its body kept.
        client.shouldOverrideUrlLoading(h.view, h.req("sms:+99365123456?body=hi%20there"))
        i = shadowOf(h.act).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, i.action); assertEquals("smsto:+99365123456?body=hi%20there", i.dataString)
        // javascript: and the short sms:12 are consumed without starting anything; a localhost
        // https page is left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(h.view, h.req("javascript:x")))
        assertTrue(client.shouldOverrideUrlLoading(h.view, h.req("sms:12")))
        assertNull(shadowOf(h.act).nextStartedActivity)
        assertFalse(client.shouldOverrideUrlLoading(h.view, h.req("https://localhost/index.html")))
    }

    @Test fun untrustedServerCertificateIsCancelledWithoutAPin() {
        val cert = File("target/stub/server.crt").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
        var said = ""
        val handler = object : SslErrorHandler() {
            override fun proceed() { said = "proceed" }
            override fun cancel() { said = "cancel" }
        }
        // An untrusted error for the app's own server must be cancelled.
        h.web.webViewClient.onReceivedSslError(h.view, handler,
            SslError(SslError.SSL_UNTRUSTED, SslCertificate(cert), BuildConfig.SERVER + "/"))
        assertEquals("cancel", said)
    }

    @Test fun eventFromAnotherThreadPokesThePage() {
        // An event stored from a worker thread pokes the page once the main looper runs.
        Thread { NuxStore.event(h.act, JSONObject().put("type", "x")) }.apply { start(); join() }
        main.idle()
        assertEquals("window.nuxEvents&&nuxEvents()", lastJs())
    }

    /** Play services' broadcast after a consent request from the page. */
    private fun consent(code: Int) {
        // Grants the sender permission, requests consent, then sends the retriever broadcast with
        // the given status and a consent intent.
        shadowOf(h.act.application).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND")
        h.page.otpStart(h.key)
        h.act.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(code))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT,
                Intent().setComponent(ComponentName("com.google.android.gms", "com.google.android.gms.Consent"))))
        main.idle()
    }

    companion object {
        const val OTP_ERROR = "window.nuxOtp&&nuxOtp(null,\"error\")"
    }
}
