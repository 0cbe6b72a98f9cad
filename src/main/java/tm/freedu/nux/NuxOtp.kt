/*
 * Runs the SMS Retriever user-consent flow to read a one-time code. start registers a receiver for
 * the retrieved-SMS broadcast and asks Play services to start listening. When the broadcast
 * arrives, the receiver unregisters itself and launches the consent screen. The host activity must
 * pass the result for request code REQ to result, which extracts the digits with NuxOtpRules.
 * Outcomes reach the caller through done as a nullable code plus a short outcome tag.
 */
package tm.freedu.nux

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class NuxOtp(private val act: Activity, private val done: (code: String?, outcome: String) -> Unit) {
    /**
     * The live receiver or null. onReceive and the failure listener compare against it, so a stale
     * receiver or a late callback from an earlier start does nothing.
     */
    private var rx: BroadcastReceiver? = null

    companion object {
        const val REQ = 9
        private const val GMS = "com.google.android.gms"
        fun supported(c: Context): Boolean = try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) ==
                ConnectionResult.SUCCESS
        } catch (_: Throwable) { false }
    }

    fun start() {
        // Drops any earlier registration so that only one receiver is ever live.
        stop()
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                if (rx !== this) return
                // Unregisters before handling, so a second broadcast can't launch the consent
                // screen twice.
                stop()
                val code = (i.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status)
                    ?.statusCode ?: -1
                when (code) {
                    CommonStatusCodes.SUCCESS -> {
                        val intent = i.extras
                            ?.get(SmsRetriever.EXTRA_CONSENT_INTENT) as? Intent
                        if (!ask(intent)) done(null, "error")
                    }
                    CommonStatusCodes.TIMEOUT -> done(null, "timeout")
                    else -> done(null, "error")
                }
            }
        }
        rx = r
        val f = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Only senders holding the Play services SEND permission can deliver the broadcast. It is
        // exported because the broadcast comes from another app.
        act.registerReceiver(r, f, "com.google.android.gms.auth.api.phone.permission.SEND",
            null, Context.RECEIVER_EXPORTED)
        try {
            SmsRetriever.getClient(act).startSmsUserConsent(null).addOnFailureListener {
                if (rx === r) { stop(); done(null, "error") }
            }
        } catch (_: Exception) {
            stop(); done(null, "error")
        }
    }

    fun stop() {
        val r = rx ?: return
        rx = null
        try { act.unregisterReceiver(r) } catch (_: Exception) {}
    }

    private fun ask(i: Intent?): Boolean {
        if (i == null) return false
        // Refuses a consent intent that carries URI read or write grant flags.
        if (i.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) return false
        val cn = i.component
        val pkg = cn?.packageName
            ?: i.resolveActivity(act.packageManager)?.packageName
        // The package comes from the explicit component, or otherwise from whatever resolves the
        // intent. Only the Play services package is launched.
        if (pkg == null || pkg != GMS) return false
        return try { act.startActivityForResult(i, REQ); true } catch (_: Exception) { false }
    }

    fun result(ok: Boolean, data: Intent?) {
        var code: String? = null
        if (ok) {
            code = NuxOtpRules.code(
                data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE))
        }
        // "ok" means a code was found, "no_code" means consent was given but nothing matched, and
        // "denied" covers every other result.
        done(code, if (code != null) "ok" else if (ok) "no_code" else "denied")
    }
}
