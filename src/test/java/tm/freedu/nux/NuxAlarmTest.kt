/*
 * Drives the study alarm and the play check through the AlarmManager, UsageStatsManager and
 * NotificationManager shadows. Alarms are fired by handing their saved intents straight to
 * NuxAlarm.onReceive. Study alarms are told apart from play checks by whether they repeat. Firing
 * one is expected to post a notice and arm what follows. games() fixes the time zone and installs
 * one game with 45 minutes of use, so the play check has minutes to count.
 */
package tm.freedu.nux

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.time.LocalDate
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

@RunWith(RobolectricTestRunner::class)
class NuxAlarmTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    // the study alarm fires once, the play check repeats
    private fun study() = am.scheduledAlarms.filter { it.intervalMs == 0L }
    private fun play() = am.scheduledAlarms.filter { it.intervalMs > 0L }
    /**
     * Replays an alarm by passing the PendingIntent's saved intent to a fresh receiver, so no real
     * time has to pass.
     */
    private fun fire(a: ScheduledAlarm) = NuxAlarm().onReceive(app, shadowOf(a.operation).savedIntent)
    private fun texts() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }

    /** A game with 45 minutes today; the zone puts local time at noon, so "today" holds them. */
    private fun games(): Long {
        // Picks an offset h in -12..11 so that the UTC hour plus h is 12. At UTC hour 5,
        // floorMod(19, 24) - 12 = 7 gives GMT+7. At UTC hour 20, floorMod(4, 24) - 12 = -8 gives
        // GMT-8.
        val h = Math.floorMod(12 - (System.currentTimeMillis() / 3_600_000L % 24).toInt() + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(h)))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "g.game"
            applicationInfo = ApplicationInfo().apply { packageName = "g.game"; category = ApplicationInfo.CATEGORY_GAME }
        })
        val now = System.currentTimeMillis()
        // Resumed an hour ago and paused 15 minutes ago makes 45 minutes, all after 11:00 local,
        // so the whole span falls on today.
        use(now - 60 * 60_000L, now - 15 * 60_000L)
        return now
    }

    private fun use(from: Long, to: Long) = shadowOf(app.getSystemService(UsageStatsManager::class.java)).run {
        addEvent("g.game", from, Event.ACTIVITY_RESUMED)
        addEvent("g.game", to, Event.ACTIVITY_PAUSED)
    }

    @Test
    fun scheduleArmsStudyAlarmAndItsNoticeArmsTheNextSlot() {
        // With exact alarms allowed, the answer reports exact and the alarm has a window of 0.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val h = Host()
        val t0 = System.currentTimeMillis()
        // Of the five entries, only the first two are expected to survive: "7:05" lacks the
        // leading zero, one entry has no days and one names day 7.
        val r = JSONObject(h.device.scheduleOpen("""[{"days":[1],"time":"07:30"},{"days":[4],"time":"16:00"},
            {"days":[2],"time":"7:05"},{"days":[],"time":"08:00"},{"days":[7],"time":"09:00"}]"""))
        val slots = listOf(NuxRules.Slot(setOf(1), 450), NuxRules.Slot(setOf(4), 960))
        // The expected trigger is computed from t0, taken before the call, with the same
        // NuxRules.next the device uses.
        val at = NuxRules.next(slots, t0)!!
        assertEquals(2, r.getInt("slots"))
        assertEquals(at, r.getLong("next"))
        assertTrue(r.getBoolean("exact"))
        val a = study().single()
        assertEquals(at, a.triggerAtMs)
        assertEquals(0L, a.windowLengthMs)

        // Firing posts the study notice and re-arms, so the single study alarm left afterwards
        // must point at the slot after at.
        fire(a)
        val n = nm.allNotifications.single()
        assertEquals(NuxText.get(app, "study_title"), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(NuxText.get(app, "study_text"), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(NuxText.get(app, "study_channel"), nm.notificationChannels.single { it.id == n.channelId }.name)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // full-screen only where allowed (API 34 here: the platform answer)
        assertEquals(NuxAlarm.canFullScreen(app), n.fullScreenIntent != null)
        // the following slot, not the one that fired
        assertEquals(NuxRules.next(slots, at), study().single().triggerAtMs)

        h.device.cancelOpen()
        assertTrue(study().isEmpty())
    }

    @Test
    fun scheduleIsKeptUnderADeviceLanguageWithOtherDigits() {
        val h = Host()
        // Under a language whose digits are not 0-9, the "16:00" slot must still parse and be
        // counted.
        Host.inLocale("fa") { h.device.scheduleOpen("""[{"days":[1],"time":"16:00"}]""") }
        assertEquals(1, JSONObject(h.device.status()).getJSONObject("schedule").getInt("slots"))
    }

    @Test
    fun bootArmsStoredScheduleAndPlayCheckAgainInexactWithoutExactRight() {
        NuxStore.saveSlots(app, """[{"days":[0,3],"time":"10:00"}]""")
        NuxStore.setPlayAfter(app, 30)
        val t0 = System.currentTimeMillis()
        // No exact right is granted in this test, so the boot re-arm falls back to an inexact
        // alarm with the heuristic window.
        NuxAlarm().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val a = study().single()
        assertEquals(NuxRules.next(NuxStore.slots(app), t0), a.triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, a.windowLengthMs)
        assertEquals(1, play().size)
    }

    @Test
    fun watchPlayChecksGamesAndNoticesOnceInTwoHours() {
        val now = games()
        val h = Host()
        // A limit of ten minutes is refused; 30 is accepted and arms one repeating play check.
        assertEquals("bad_minutes", JSONObject(h.device.watchPlay(10.0)).getString("reason"))
        assertTrue(JSONObject(h.device.watchPlay(30.0)).getBoolean("ok"))
        val p = play().single()
        fire(p)
        assertEquals(listOf(NuxText.get(app, "play_text")), texts())
        // Clearing the notices makes the next texts() show only what the second firing posts.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()

        // Ten more minutes bring today to 55, above 30. The first notice is still under two hours
        // old, so nothing is posted.
        use(now - 14 * 60_000L, now - 4 * 60_000L) // 55 min now, but within two hours
        fire(p)
        assertTrue(texts().isEmpty())

        h.device.watchPlay(0.0)
        assertTrue(play().isEmpty())
    }

    @Test
    fun playCheckStartsANewDayFromZeroAndNeedsMoreMinutesOnTheSameDay() {
        val now = games()
        val day = LocalDate.now().toString()
        NuxStore.setPlayAfter(app, 30)
        NuxAlarm.armPlay(app)
        // same day, 3 h ago at 45 min: no new minutes, no notice
        NuxStore.setPlayLast(app, day, 45, now - 3 * 3_600_000L)
        // Stored 45 minutes today and usage still at 45: three hours have passed, but there are no
        // new minutes, so no notice is expected.
        fire(play().single())
        assertTrue(texts().isEmpty())
        // yesterday's 100 min do not count today
        NuxStore.setPlayLast(app, "2000-01-01", 100, now - 3 * 3_600_000L)
        // A record from another day is ignored. Today's 45 minutes count from zero, pass the
        // 30-minute limit and post one notice, and the stored record becomes today at 45.
        fire(play().single())
        assertEquals(1, texts().size)
        assertEquals(day to 45, NuxStore.playLast(app).let { it.first to it.second })
    }

    @Test
    fun backgroundLockPostsLockNoticeInPageLanguageAndExitRemovesIt() {
        val h = Host()
        h.device.setLang("en")
        // Pausing first puts the activity in the background, where a lock is expected to post its
        // own notice.
        h.ctl.pause()
        val pin = JSONObject(Host.pin("1234"))
        assertTrue(JSONObject(h.device.lock(h.key, JSONObject().put("minutes", 5).put("exit_pin", pin).toString())).getBoolean("ok"))
        val n = nm.allNotifications.single { it.extras.getString(Notification.EXTRA_TEXT) == "Other apps will open after the lesson" }
        assertEquals("Lesson in progress", n.extras.getString(Notification.EXTRA_TITLE))

        // Leaving the lock with the right PIN must withdraw that notice.
        assertTrue(JSONObject(h.device.exitLock(h.key, "1234")).getBoolean("ok"))
        assertTrue("Other apps will open after the lesson" !in texts())
    }
}
