/*
 * Robolectric tests that start the app through a Host fixture (h) and call its JavaScript bridge,
 * h.device, directly. Bridge calls return JSON strings, which j parses so the tests can read "ok",
 * "reason" or data fields. Permissions, started intents, usage events, installed packages and the
 * active device admin are set or read through Robolectric shadows. JUnit makes a new instance of
 * the class for each test, so each test gets a fresh Host and a fresh page key. The key is read
 * from h.key, or from the served page once a new page has been requested.
 */
package tm.freedu.nux

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import java.security.Signature
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Issue 2: the start, the page as served, and the bridge jobs that need no other part. */
@RunWith(RobolectricTestRunner::class)
class NuxStartTest {
    private val h = Host()
    private val c: Context get() = h.act
    private fun j(s: String) = JSONObject(s)
    /**
     * Consumes the started intents in order, so each call must follow exactly one bridge call that
     * launched a screen.
     */
    private fun started(): Intent = shadowOf(h.act).nextStartedActivity

    /**
     * Switches the usage-stats app op and the overlay permission together, so status() and
     * wizard() see both change as a pair. MODE_IGNORED is the denied state here.
     */
    private fun access(on: Boolean) {
        shadowOf(c.getSystemService(AppOpsManager::class.java)).setMode("android:get_usage_stats",
            Process.myUid(), c.packageName, if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
        ShadowSettings.setCanDrawOverlays(on)
    }

    @Test fun servesThePageWithItsKeyAndRules() {
        assertEquals("https://localhost/", h.web.lastLoadedUrl)
        // The page key is 32 characters long, which is the same length the regex below looks for.
        assertEquals(32, h.key.length)
        // The first key works until a new page is served.
        assertTrue(j(h.device.unpin(h.key)).getBoolean("ok"))
        // A new page: served with its rules and a new key; the old key is refused.
        val r = h.get("/")!!
        assertEquals(200, r.statusCode)
        assertEquals(MainActivity.CSP, r.responseHeaders["Content-Security-Policy"])
        assertEquals("nosniff", r.responseHeaders["X-Content-Type-Options"])
        assertEquals("no-cache", r.responseHeaders["Cache-Control"])
        // Takes the first content="..." attribute of exactly 32 non-quote characters from the
        // served HTML as the new key.
        val next = Regex("content=\"([^\"]{32})\"").find(Host.text(r))!!.groupValues[1]
        assertNotEquals(h.key, next)
        // Serving the page rotated the key, so unpin with the old key is refused before any other
        // check.
        assertEquals("forbidden", j(h.device.unpin(h.key)).getString("reason"))
        assertTrue(j(h.device.unpin(next)).getBoolean("ok"))
        // Sub-resources carry no key and keep the script policy.
        assertFalse(Host.text(h.get("/app.js", mainFrame = false)!!).contains(next))
        assertEquals(AssetServer.CSP_WORKER, h.get("/app.js", mainFrame = false)!!.responseHeaders["Content-Security-Policy"])
        // A path containing ".." is refused with 403. A missing asset gives 404, and any method
        // other than GET gives 405.
        assertEquals(403, h.get("/../x")!!.statusCode)
        assertEquals(404, h.get("/nope.html")!!.statusCode)
        assertEquals(405, h.get("/", "POST")!!.statusCode)
        // A different origin (port 8443) is not intercepted. Null tells the WebView to load it
        // itself.
        assertNull(h.web.webViewClient.shouldInterceptRequest(h.view, h.req("https://localhost:8443/")))
    }

    @Test fun reportsPermissionsAndOpensTheirScreens() {
        access(false)
        var s = j(h.device.status())
        assertFalse(s.getBoolean("usage")); assertFalse(s.getBoolean("overlay"))
        // The wizard lists usage access as its first step, and that step is not done while access
        // is off.
        val steps = JSONArray(h.device.wizard())
        assertEquals("usage", steps.getJSONObject(0).getString("id"))
        assertFalse(steps.getJSONObject(0).getBoolean("ok"))
        assertFalse(h.device.hasOverlay())
        access(true)
        s = j(h.device.status())
        assertTrue(s.getBoolean("usage")); assertTrue(s.getBoolean("overlay"))
        assertTrue(JSONArray(h.device.wizard()).getJSONObject(1).getBoolean("ok"))

        h.device.openSettings("usage")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().action)
        h.device.openSettings("battery")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)
        h.device.openSettings("exactAlarm")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started().action)
        h.device.openSettings("autostart")   // no maker screens here: the app's details screen
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
        // An unknown id gives bad_id instead of launching a screen, so started() is not called
        // after it.
        assertEquals("bad_id", j(h.device.openSettings("nope")).getString("reason"))

        h.device.requestAdmin()
        val i = started()
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, i.action)
        assertEquals(NuxText.get(c, "admin_explain"), i.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
        // Once the shadow reports the admin as active, requestAdmin answers "already" without
        // starting another intent.
        shadowOf(c.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(NuxAdmin.component(c))
        assertTrue(j(h.device.requestAdmin()).getBoolean("already"))
    }

    @Test fun adminEventsAndReleaseWithKeyAndPin() {
        val admin = NuxAdmin()
        admin.onEnabled(c, Intent())
        assertEquals(NuxText.get(c, "admin_warn"), admin.onDisableRequested(c, Intent()))
        admin.onDisabled(c, Intent())
        // The three NuxAdmin callbacks queue events in call order. takeEvents drains the queue,
        // which is why the second call gives "[]".
        val ev = JSONArray(h.device.takeEvents())
        assertEquals(listOf("admin_on", "admin_disable_requested", "admin_off"),
            (0 until ev.length()).map { ev.getJSONObject(it).getString("type") })
        // A disable that the app did not ask for is recorded with "by":"user".
        assertEquals("user", ev.getJSONObject(2).getString("by"))
        assertEquals("[]", h.device.takeEvents())

        val dpm = c.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setActiveAdmin(NuxAdmin.component(c))
        NuxStore.setLockPin(c, Host.pin("2468"))
        // The key is checked before the PIN: a wrong key gives "forbidden" even though the PIN is
        // right.
        assertEquals("forbidden", j(h.device.releaseAdmin("x", "2468")).getString("reason"))
        assertEquals("bad_pin", j(h.device.releaseAdmin(h.key, "1111")).getString("reason"))
        assertTrue(j(h.device.releaseAdmin(h.key, "2468")).getBoolean("ok"))
        assertFalse(dpm.isAdminActive(NuxAdmin.component(c)))
        admin.onDisabled(c, Intent())   // the system's answer to removeActiveAdmin
        // Because releaseAdmin came first, the same onDisabled callback is now recorded with
        // "by":"app".
        assertEquals("app", JSONArray(h.device.takeEvents()).getJSONObject(0).getString("by"))
    }

    @Test fun usageTodayByWallet() {
        access(false)
        assertEquals("no_permission", j(h.device.usageToday()).getString("reason"))
        access(true)
        app("com.example.game", ApplicationInfo.CATEGORY_GAME)
        app("com.example.video", ApplicationInfo.CATEGORY_VIDEO)
        val usm = shadowOf(c.getSystemService(UsageStatsManager::class.java))
        // A zone where it is about noon now, so that the hour before now is today.
        val hour = Math.floorMod(12 - (System.currentTimeMillis() / 3_600_000L % 24).toInt() + 12, 24) - 12
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT%+d".format(hour)))
        // Game runs from t to t+30 minutes (30 min) and video from t+30 to t+42 (12 min), all
        // within the last 50 minutes.
        val t = System.currentTimeMillis() - 50 * 60_000
        usm.addEvent("com.example.game", t, UsageEvents.Event.ACTIVITY_RESUMED)
        usm.addEvent("com.example.game", t + 30 * 60_000, UsageEvents.Event.ACTIVITY_PAUSED)
        usm.addEvent("com.example.video", t + 30 * 60_000, UsageEvents.Event.ACTIVITY_RESUMED)
        usm.addEvent("com.example.video", t + 42 * 60_000, UsageEvents.Event.ACTIVITY_PAUSED)
        usm.addEvent(c.packageName, t, UsageEvents.Event.ACTIVITY_RESUMED)   // Nux itself: not counted
        val min = j(h.device.usageToday()).getJSONObject("min")
        // Minutes go to wallets by ApplicationInfo category: CATEGORY_GAME counts as games and
        // CATEGORY_VIDEO as video. Wallets with no usage report 0.
        assertEquals(30, min.getInt("games")); assertEquals(12, min.getInt("video"))
        assertEquals(0, min.getInt("social")); assertEquals(0, min.getInt("other"))
    }

    @Test fun dialPinLanguageAndEvents() {
        h.device.emergencyCall("112")
        val i = started()
        assertEquals(Intent.ACTION_DIAL, i.action); assertEquals("tel:112", i.dataString)
        // Numbers other than 112 here give bad_number and start no dial intent.
        assertEquals("bad_number", j(h.device.emergencyCall("999")).getString("reason"))

        val am = c.getSystemService(ActivityManager::class.java)!!
        h.device.pin(h.key)
        // Pinning with the page key puts the activity into lock-task mode, and unpinning with the
        // same key leaves it.
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        h.device.unpin(h.key)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)

        assertTrue(j(h.device.setLang("tk")).getBoolean("ok"))
        // After setLang, NuxText returns Turkmen strings for the same keys.
        assertEquals("Okuw wagty", NuxText.get(c, "study_title"))
        assertEquals("bad_lang", j(h.device.setLang("de")).getString("reason"))
        // The refused "de" request leaves the stored language at "tk".
        assertEquals("tk", NuxStore.lang(c))
    }

    @Test fun sealedTokenOpensOnlyWithItsAad() {
        val s = NuxSecret.seal("token-1234567890abcdefgh", "nux_poll_token")!!
        // The second argument is bound as associated data, so opening only succeeds with the same
        // string.
        val ok = NuxSecret.openRes(s, "nux_poll_token")
        assertEquals(NuxSecret.St.OK, ok.st); assertEquals("token-1234567890abcdefgh", ok.plain)
        val bad = NuxSecret.openRes(s, "other")
        assertNotEquals(NuxSecret.St.OK, bad.st); assertNull(bad.plain)
        // Replacing the last four characters of the sealed text also makes opening fail rather
        // than return altered plaintext.
        assertNotEquals(NuxSecret.St.OK, NuxSecret.openRes(s.dropLast(4) + "AAAA", "nux_poll_token").st)
    }

    @Test fun keystoreKeysLifeCycle() {
        val k = KeystoreKeys()
        val pub = k.create()
        assertEquals(pub, k.pub())
        // Signs two bytes with the private key and verifies them with the public key returned by
        // pub(), so both halves belong to the same created pair.
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(k.priv()); update(byteArrayOf(1, 2)); sign() }
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(k.pub()); update(byteArrayOf(1, 2)); verify(sig) })
        k.delete()
        // After delete, both lookups give null rather than throwing.
        assertNull(k.pub()); assertNull(k.priv())
    }

    private fun app(pkg: String, category: Int) {
        // The category set here is what places each package in a wallet in usageTodayByWallet.
        val ai = ApplicationInfo().apply { packageName = pkg; this.category = category }
        shadowOf(c.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
    }
}
