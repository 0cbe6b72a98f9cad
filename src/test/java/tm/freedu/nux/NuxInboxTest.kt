/*
 * Tests the parent link against a stub ParentServer. Setting a session schedules NuxPollJob, and
 * each poll reads the parent's inbox, where calls, releases, schedules and refused tokens change
 * the lock, the stored rules or the session. NuxInbox.pollOnce is called directly where one
 * synchronous poll is enough. job() runs the poll job as the scheduler would, and asynchronous
 * results are awaited with until(). The signed update manifest and installer results reaching the
 * update state are checked too.
 */
package tm.freedu.nux

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.util.Base64
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import tm.freedu.nux.stubs.ParentServer

/** Issue 5: parent link (inbox, poll job, release check) and the update check, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NuxInboxTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, already given
     * TOK, and its own Host. The server is shut down after each test.
     */
    private val srv = ParentServer().start().apply { token(TOK) }
    private val h = Host()
    private val c: Context get() = h.act
    /**
     * Holds everything takeEvents has returned across calls, so event() can still find a type
     * fetched in an earlier round.
     */
    private val events = JSONArray()

    @After fun stop() = srv.stop()

    private fun j(s: String) = JSONObject(s)
    private fun link(t: String = TOK, nick: String = "mama", exp: Double = System.currentTimeMillis() + 3.6e6) =
        j(h.device.setSession(h.key, t, nick, exp))
    private fun status() = j(h.device.status())
    private fun jobs() = c.getSystemService(JobScheduler::class.java)!!.allPendingJobs
    /**
     * One synchronous poll; the callback collects the call ids it reports.
     */
    private fun poll(calls: MutableList<Long> = ArrayList()) = NuxInbox.pollOnce(c, 0) { calls += it }

    /**
     * Waits up to 10 s in 20 ms steps without idling the main looper, and fails on timeout.
     */
    private fun until(f: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!f()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    /** Runs NuxPollJob as the scheduler would; true when it asked for a retry. */
    private fun job(): Boolean {
        val s = Robolectric.buildService(NuxPollJob::class.java).create().get()
        // onStartJob returning true means the work continues elsewhere, so the test waits for
        // jobFinished before reading whether a reschedule was asked for.
        assertTrue(s.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        until { shadowOf(s).isJobFinished }
        return shadowOf(s).isRescheduleNeeded
    }

    /** Waits for the first logged event of [type]. */
    private fun event(type: String): JSONObject {
        var e: JSONObject? = null
        until {
            JSONArray(h.device.takeEvents()).let { a -> for (i in 0 until a.length()) events.put(a[i]) }
            e = (0 until events.length()).map { events.getJSONObject(it) }.firstOrNull { it.getString("type") == type }
            e != null
        }
        return e!!
    }

    @Test fun sessionSchedulesThePollJob() {
        assertTrue(link().getBoolean("on"))
        // A session gives one persisted periodic job every 15 minutes on any network.
        val job = jobs().single()
        assertEquals(NuxPollJob::class.java.name, job.service.className)
        assertTrue(job.isPersisted && job.isPeriodic)
        assertEquals(15 * 60_000L, job.intervalMillis)
        @Suppress("DEPRECATION") assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        // A malformed token, a bad nick and a past expiry are each refused while the link stays
        // on. Only an empty token turns it off and removes the job.
        assertEquals("bad_token", link(t = "short").getString("reason"))
        assertEquals("bad_nick", link(nick = "a!").getString("reason"))
        assertEquals("expired", link(exp = System.currentTimeMillis() - 1.0).getString("reason"))
        assertTrue(status().getJSONObject("link").getBoolean("on"))
        assertFalse(link(t = "").getBoolean("on"))
        assertFalse(status().getJSONObject("link").getBoolean("on"))
        assertTrue(jobs().isEmpty())
    }

    @Test fun callLocksAndReleaseBringsTheParentLockBack() {
        link()
        assertTrue(j(h.device.lock(h.key, "{\"minutes\":30}")).getBoolean("ok"))
        val id = srv.call("mama")
        // The job finds the call without asking for a retry. The page's lock becomes a call lock
        // in pin mode that carries the call id.
        assertFalse(job())
        var st = status()
        assertEquals("call", st.getString("lockKind"))
        assertEquals(id, st.getLong("lockCall"))
        assertEquals("pin", st.getString("lockMode"))
        assertEquals(id, event("call").getLong("call"))
        assertTrue(shadowOf(c.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TITLE) == NuxText.get(c, "call_title") })
        // After the release, the next poll restores the earlier parent lock, and call_end reports
        // restored.
        srv.release()
        assertFalse(job())
        st = status()
        assertTrue(st.getBoolean("locked"))
        assertEquals("parent", st.getString("lockKind"))
        assertTrue(event("call_end").getBoolean("restored"))
    }

    @Test fun callRulesExpiredCallAndOlderRelease() {
        link()
        // Called 16 minutes ago: past the 15-minute expiry, no lock.
        srv.call("mama", at = System.currentTimeMillis() - 16 * 60_000L)
        // Only the two live calls reach the callback, in order; the expired one does not.
        val calls = ArrayList<Long>()
        assertEquals(NuxInbox.Res.OK, poll(calls))
        assertFalse(status().getBoolean("locked"))
        event("call_expired")
        val c1 = srv.call("mama")
        poll(calls)
        val c2 = srv.call("mama")
        poll(calls)
        assertEquals(listOf(c1, c2), calls)
        // A release for the older call leaves the lock of the newer one.
        srv.release(c1)
        assertEquals(NuxInbox.Res.OK, poll())
        assertEquals("call", status().getString("lockKind"))
        assertEquals(c2, status().getLong("lockCall"))
    }

    @Test fun newScheduleStoresSlotsPlayLimitAndExitPin() {
        link()
        poll() // the first page sets the cursor
        assertTrue(j(h.device.lock(h.key, "{\"minutes\":30}")).getBoolean("ok"))
        // Day 9 is dropped, leaving one slot, and of the three rules the stored play limit is
        // expected to be 45 minutes.
        srv.schedule("""{"slots":[{"days":[1,3],"time":"17:00"},{"days":[9],"time":"18:00"}],
            "rules":[{"on":false,"after_min":20},{"after_min":45},{"after_min":10}],
            "exit_pin":${Host.pin("1234")}}""")
        assertEquals(NuxInbox.Res.OK, poll())
        val st = status()
        assertEquals(1, st.getJSONObject("schedule").getInt("slots"))
        assertEquals(45, st.getJSONObject("play").getInt("after_min"))
        // The study alarm at the next 17:00 (+05:00), and the play check.
        val alarms = shadowOf(c.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // The study alarm is the one RTC_WAKEUP alarm; the play check uses ELAPSED_REALTIME.
        val study = alarms.single { it.type == AlarmManager.RTC_WAKEUP }.triggerAtTime
        // Adding TZ_MS to the UTC trigger and taking it modulo a day gives the local time of day.
        // For example, 17:00 at +05:00 is 12:00 UTC, and 12 h + 5 h = 17 h.
        assertEquals(17 * 3_600_000L, Math.floorMod(study + NuxRules.TZ_MS, 86_400_000L))
        assertTrue(alarms.any { it.type == AlarmManager.ELAPSED_REALTIME })
        // The schedule's exit PIN now guards the page's lock: 4321 is refused and 1234 opens it.
        assertEquals("bad_pin", j(h.device.exitLock(h.key, "4321")).getString("reason"))
        assertTrue(j(h.device.exitLock(h.key, "1234")).getBoolean("ok"))
    }

    @Test fun unknownTokenClearsSessionAndJob() {
        // The server was never given this 24-character token, so the job ends without a retry, the
        // link goes off, the job is cancelled and link_off says auth.
        link(t = "x".repeat(24))
        assertFalse(job())
        assertFalse(status().getJSONObject("link").getBoolean("on"))
        assertTrue(jobs().isEmpty())
        assertEquals("auth", event("link_off").getString("why"))
        // An expired session is dropped without asking the server.
        NuxStore.setSession(c, TOK, "mama", System.currentTimeMillis() - 1)
        assertEquals(NuxInbox.Res.AUTH, poll())
        assertFalse(NuxStore.hasSession(c))
    }

    @Test fun releaseCheckEndsTheLockOnceTheServerDropsTheCall() {
        link()
        srv.call("mama")
        poll()
        // A release check answers checking at once. While the server still holds the call, the
        // event says held and the lock stays.
        assertEquals("checking", j(h.device.exitLock(h.key, "", "release")).getString("reason"))
        assertEquals("held", event("release_check").getString("result"))
        assertEquals("call", status().getString("lockKind"))
        srv.release()
        assertEquals("checking", j(h.device.exitLock(h.key, "", "release")).getString("reason"))
        until { !NuxStore.lockActive(c) }
        assertFalse(status().getBoolean("locked"))
    }

    @Test fun updateEntryOfAnotherKeyIsSigAndBadEntryIsManifest() {
        // A fresh Ed25519 key pair signs the canonical text of all six fields, so changing the
        // code from 60 to 61 breaks the signature.
        val sk = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        val pk = ByteArray(32).also { Ed25519.generatePublicKey(sk, 0, it, 0) }
        val url = "https://updates.example/download/nux-60.apk"
        val sha = "ab".repeat(32)
        val msg = NuxUpdateRules.canon("parent", "0.6.0", 60, url, sha, 1000).toByteArray()
        val sig = Base64.getEncoder().encodeToString(ByteArray(64).also { Ed25519.sign(sk, 0, msg, 0, msg.size, it, 0) })
        val pub = NuxUpdateRules.hex(pk)
        assertTrue(NuxUpdateRules.sigOk("parent", "0.6.0", 60, url, sha, 1000, sig, pub))
        assertFalse(NuxUpdateRules.sigOk("parent", "0.6.0", 61, url, sha, 1000, sig, pub))
        // Serves a version.json entry signed with the test key, runs a check and waits until the
        // state leaves checking. The check must end idle, and its reason is returned.
        fun check(u: String): String {
            srv.put("version.json", JSONObject().put("parent", JSONObject().put("version", "0.6.0").put("code", 60)
                .put("url", u).put("sha256", sha).put("size", 1000).put("sig", sig)).toString().toByteArray())
            h.update.check(h.key)
            var st = JSONObject()
            until { st = j(h.update.state(h.key)); st.getString("state") != "checking" }
            assertEquals("idle", st.getString("state"))
            return st.getString("reason")
        }
        // The entry is signed by a key other than the app's, so it is refused as sig; the same
        // entry with an http URL is refused as manifest.
        assertEquals("sig", check(url))
        assertEquals("manifest", check(url.replace("https:", "http:")))
    }

    @Test fun installerResultReachesTheUpdateState() {
        fun said(i: Intent) = NuxUpdateReceiver().onReceive(c, i)
        fun st() = j(h.update.state(h.key)).let { it.getString("state") + "/" + it.getString("reason") }
        val ask = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action stores confirm and launches the confirmation from the application
        // context. start() can launch it again from the activity.
        said(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, ask))
        assertEquals("confirm/", st())
        assertEquals(ask.action, shadowOf(h.act.application).nextStartedActivity.action)
        h.update.start(h.key, false)   // the confirmation can be opened again
        assertEquals(ask.action, shadowOf(h.act).nextStartedActivity.action)
        // An abort goes back to available/cancel, a missing status counts as error/install, and
        // success gives latest with no reason.
        said(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        assertEquals("available/cancel", st())
        said(Intent())   // no status: a failure, never success
        assertEquals("error/install", st())
        said(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("latest/", st())
        assertEquals("forbidden", j(h.update.state("x")).getString("reason"))
    }

    companion object {
        /**
         * Long enough to pass setSession's token check, unlike "short".
         */
        const val TOK = "parent_token_0123456789"
    }
}
