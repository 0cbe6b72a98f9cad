/*
 * Exercises how locks and the parent link are carried out by NuxGuard and the device bridge. With
 * overlay rights, a lock runs in guard mode: a foreground service covers any other app brought to
 * the front. Without overlay rights, the task is pinned instead. Usage events and the main looper
 * are driven by hand, so each step that posts work is followed by idle(). Further tests cover the
 * exit PIN pause, the emergency exit of a self lock with its monthly count, refused exits, and the
 * link loop against a stub parent server.
 */
package tm.freedu.nux

import android.app.ActivityManager
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class NuxGuardTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Answers without a reason field read as "ok", so success and refusal compare in one
     * assertion.
     */
    private fun reason(r: String) = JSONObject(r).optString("reason", "ok")
    /**
     * Runs whatever was posted to the main looper within the next second, such as the guard's
     * reaction to a usage event.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Simulates pkg coming to the front a second ago.
     */
    private fun resumed(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(System.currentTimeMillis() - 1_000)
            .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
    /**
     * Only overlay-type windows count; other views the window manager holds are ignored.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filter { (it.layoutParams as? WindowManager.LayoutParams)?.type ==
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    private fun guard() = Robolectric.buildService(NuxGuard::class.java).create().startCommand(0, 1)
    private fun title(s: NuxGuard) = shadowOf(s).lastForegroundNotification.extras
        .getCharSequence(Notification.EXTRA_TITLE).toString()
    // как NuxDevice.pinned(): любой режим lock task, кроме NONE
    private fun pinned() = app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState !=
        ActivityManager.LOCK_TASK_MODE_NONE
    private fun nextService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun guardLockCoversOtherAppsUntilExit() {
        ShadowSettings.setCanDrawOverlays(true)
        val h = Host()
        val r = JSONObject(h.device.lock(h.key, """{"minutes":5,"exit_pin":${Host.pin("2468")}}"""))
        assertEquals("guard", r.getString("mode"))
        // The lock only requests the service. guard() then creates it, and it must run in the
        // foreground with the special-use type and the lock title.
        assertEquals(NuxGuard::class.java.name, nextService())
        val s = guard().get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, s.foregroundServiceType)
        assertEquals(NuxText.get(app, "lock_title"), title(s))

        // A foreign app in front gets one overlay. Child 0 is its title, and child 2 is a button
        // that opens MainActivity.
        resumed("com.example.game"); idle()
        val v = overlays().single() as ViewGroup
        assertEquals(NuxText.get(app, "over_title"), (v.getChildAt(0) as TextView).text.toString())
        (v.getChildAt(2) as Button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        resumed(app.packageName); idle()
        assertTrue(overlays().isEmpty())

        // A wrong page key is refused even with the right PIN.
        assertEquals("forbidden", reason(h.device.exitLock("nope", "2468")))
        assertEquals("ok", reason(h.device.exitLock(h.key, "2468")))
        // A successful exit asks for the service to stop, and after idling it must have stopped
        // itself.
        assertEquals(NuxGuard::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        idle()
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test
    fun guardLetsAllowedAppsAndStopsWhenLockEnds() {
        ShadowSettings.setCanDrawOverlays(true)
        val h = Host()
        h.device.lock(h.key, """{"minutes":5}""")
        val s = guard().get()
        // The dialer stays usable under a lock, while an unlisted app is covered.
        resumed("com.android.dialer"); idle()
        assertTrue(overlays().isEmpty())
        resumed("com.example.video"); idle()
        assertEquals(1, overlays().size)
        // срок замка вышел
        NuxStore.setLock(app, System.currentTimeMillis() - 1, "guard")
        // Drains the events logged so far. After idling, the guard must drop its overlay and stop,
        // and the next takeEvents must hold exactly one lock_expired.
        h.device.takeEvents()
        idle()
        assertTrue(overlays().isEmpty())
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertEquals(1, Regex("lock_expired").findAll(h.device.takeEvents()).count())
    }

    @Test
    fun syncFollowsSessionAndLock() {
        ShadowSettings.setCanDrawOverlays(true)
        val h = Host()
        // With no session and no lock, sync asks the service to stop.
        NuxGuard.sync(app)
        assertEquals(NuxGuard::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A live session alone starts the service, under the link title.
        h.device.setSession(h.key, "tok_" + "a".repeat(30), "mama", System.currentTimeMillis() + 3_600_000.0)
        assertEquals(NuxGuard::class.java.name, nextService())
        val ctl = guard()
        assertEquals(NuxText.get(app, "link_title"), title(ctl.get()))
        h.device.lock(h.key, """{"minutes":5,"exit_pin":${Host.pin("2468")}}""")
        // Each startCommand redraws the notice: the lock title while locked, then the link title
        // again once the lock ends. The service does not stop, since the session remains.
        ctl.startCommand(0, 2)
        assertEquals(NuxText.get(app, "lock_title"), title(ctl.get()))
        h.device.exitLock(h.key, "2468")
        assertEquals(NuxGuard::class.java.name, nextService()) // связь остаётся
        ctl.startCommand(0, 3)
        assertEquals(NuxText.get(app, "link_title"), title(ctl.get()))
        assertFalse(shadowOf(ctl.get()).isStoppedBySelf)
        // An empty token ends the session, and with no lock left the service is told to stop.
        h.device.setSession(h.key, "", null, 0.0)
        assertEquals(NuxGuard::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        ctl.destroy()
    }

    @Test
    fun lockWithoutOverlayPinsAndRepinsAfterSettings() {
        ShadowSettings.setCanDrawOverlays(false)
        val h = Host()
        // Without overlay rights, the lock pins the task and reports the overlay as missing.
        val r = JSONObject(h.device.lock(h.key, """{"minutes":5}"""))
        assertEquals("pin", r.getString("mode"))
        assertEquals("[\"overlay\"]", r.getJSONArray("missing").toString())
        assertTrue(pinned())
        // Opening usage-access settings unpins so the settings screen can show. Pausing and
        // resuming the activity pins again and clears repinAfterSystem.
        h.device.openSettings("usage")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(h.act).nextStartedActivity.action)
        assertFalse(pinned())
        h.ctl.pause()
        assertFalse(MainActivity.front())
        h.ctl.resume()
        assertTrue(MainActivity.front())
        assertTrue(pinned())
        assertFalse(MainActivity.repinAfterSystem)
    }

    @Test
    fun exitPinWaitsAfterFiveWrongTries() {
        ShadowSettings.setCanDrawOverlays(false)
        val h = Host()
        h.device.lock(h.key, """{"minutes":5,"exit_pin":${Host.pin("2468")}}""")
        // Each of the PIN_TRIES wrong tries is refused as bad_pin. After that, even the right PIN
        // gets a wait of at most PIN_PAUSE_MS and at least a minute less.
        repeat(NuxRules.PIN_TRIES) { assertEquals("bad_pin", reason(h.device.exitLock(h.key, "1357"))) }
        val w = JSONObject(h.device.exitLock(h.key, "2468"))
        assertEquals("wait", w.getString("reason"))
        assertTrue(w.getLong("wait") in (NuxRules.PIN_PAUSE_MS - 60_000)..NuxRules.PIN_PAUSE_MS)
        // 15 минут прошли
        app.getSharedPreferences("nux_device", Context.MODE_PRIVATE).edit()
            .putLong("pinPause", System.currentTimeMillis() - 1).commit()
        // With pinPause backdated in the nux_device preferences, the pause is over, and the right
        // PIN ends the lock and unpins.
        assertEquals("ok", reason(h.device.exitLock(h.key, "2468")))
        assertFalse(NuxStore.lockActive(app))
        assertFalse(pinned())
    }

    @Test
    fun selfLockEmergencyExitArmsWaitsAndCounts() {
        val h = Host()
        // For each emergency exit allowed in a month, the first request arms a 60 s wait, and
        // asking again early still answers wait. Once the arm is backdated by 61 s, the exit
        // succeeds and used reaches n.
        for (n in 1..NuxRules.EMERGENCY_PER_MONTH) {
            h.device.lock(h.key, """{"minutes":5,"kind":"self"}""")
            assertEquals(60_000L, JSONObject(h.device.exitLock(h.key, "", "emergency")).getLong("wait"))
            if (n == 1) assertEquals("wait", reason(h.device.exitLock(h.key, "", "emergency")))
            NuxStore.setEmergencyArm(app, System.currentTimeMillis() - 61_000)
            assertEquals("ok", reason(h.device.exitLock(h.key, "", "emergency")))
            assertFalse(NuxStore.lockActive(app))
            assertEquals(n, JSONObject(h.device.status()).getJSONObject("emergency").getInt("used"))
        }
        // With the month's exits used up, the next emergency wait is 10 minutes. emergency_cancel
        // then resets the arm to 0 and leaves the lock on.
        h.device.lock(h.key, """{"minutes":5,"kind":"self"}""")
        // the month's count holds when the device language changes
        assertEquals(600_000L, Host.inLocale("fa") { JSONObject(h.device.exitLock(h.key, "", "emergency")).getLong("wait") })
        assertEquals("ok", reason(h.device.exitLock(h.key, "", "emergency_cancel")))
        assertEquals(0L, NuxStore.emergencyArm(app))
        assertTrue(NuxStore.lockActive(app))
    }

    @Test
    fun exitLockRefusals() {
        val h = Host()
        // A lock with no exit PIN that is not a self lock can be left neither by PIN nor by
        // emergency. An unknown way out is bad_how, and the lock stays.
        h.device.lock(h.key, """{"minutes":5}""")
        assertEquals("no_pin", reason(h.device.exitLock(h.key, "1234")))
        assertEquals("not_self", reason(h.device.exitLock(h.key, "", "emergency")))
        assertEquals("bad_how", reason(h.device.exitLock(h.key, "1234", "open")))
        assertTrue(NuxStore.lockActive(app))
    }

    @Test
    fun linkLoopFollowsTheParentUntilTheServerRefusesTheToken() {
        // The stub parent server serves this test only and is stopped in finally.
        val srv = tm.freedu.nux.stubs.ParentServer().start()
        try {
            val h = Host()
            srv.token("tok_0123456789abcdefghij")
            h.device.setSession(h.key, "tok_0123456789abcdefghij", "mama", System.currentTimeMillis() + 3.6e6)
            srv.call("mama")
            val s = guard().get()
            // Checks f repeatedly for up to 20 s, idling the main looper every 20 ms, and fails
            // once the deadline passes.
            fun until(f: () -> Boolean) {
                val end = System.currentTimeMillis() + 20_000
                while (!f()) { assertTrue(System.currentTimeMillis() < end); idle(); Thread.sleep(20) }
            }
            // The parent's call, fetched by the running service, turns the lock into a call lock
            // and posts a call notice.
            until { NuxStore.lockKind(app) == "call" }
            until { shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
                .any { it.extras.getString(Notification.EXTRA_TITLE) == NuxText.get(app, "call_title") } }
            srv.release()
            until { !NuxStore.lockActive(app) }
            // A token the server was not given: the next poll answers 401 and the link ends.
            h.device.setSession(h.key, "tok_unknown_0123456789", "mama", System.currentTimeMillis() + 3.6e6)
            srv.release()   // wakes the poll waiting with the old token
            // The 401 for the unknown token clears the session, after which the service stops
            // itself.
            until { !NuxStore.hasSession(app) }
            until { shadowOf(s).isStoppedBySelf }
        } finally { srv.stop() }
    }
}
