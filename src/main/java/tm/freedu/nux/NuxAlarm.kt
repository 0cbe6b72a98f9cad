package tm.freedu.nux

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import java.time.LocalDate

/**
 * Alarms and notices: the study alarm at the next schedule slot, the recurring play check and the
 * notices of each kind ("study", "play", "lock", "call"). Alarms do not survive a reboot, so
 * BOOT_COMPLETED arms them again and lets the guard and the poll job pick up a stored lock and link.
 */
class NuxAlarm : BroadcastReceiver() {
    companion object {
        private const val STUDY = "tm.freedu.nux.alarm.STUDY"
        private const val PLAY = "tm.freedu.nux.alarm.PLAY"
        private const val PLAY_EVERY_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES
        // One notification id per kind: a new notice replaces the older one of its kind.
        private val KINDS = listOf("study", "play", "lock", "call")

        /** From API 31 exact alarms are a user setting; below it they are always allowed. */
        fun exactAllowed(c: Context): Boolean = Build.VERSION.SDK_INT < 31 ||
            c.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

        /** From API 34 full-screen notices are a user setting; below it they are always allowed. */
        fun canFullScreen(c: Context): Boolean = Build.VERSION.SDK_INT < 34 ||
            c.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true

        /** Sets the study alarm at the next slot (replacing the earlier one); null when none. */
        fun arm(c: Context): Long? = arm(c, System.currentTimeMillis())

        // from: after a firing the slot that fired, so the following slot is taken even if early
        private fun arm(c: Context, from: Long): Long? {
            val am = c.getSystemService(AlarmManager::class.java) ?: return null
            val at = NuxRules.next(NuxStore.slots(c), from)
            // The same PendingIntent: set replaces the earlier alarm, cancel removes it.
            val pi = alarm(c, STUDY, at ?: 0L)
            when {
                at == null -> am.cancel(pi)
                exactAllowed(c) -> am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                else -> am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
            return at
        }

        /** The recurring play check while a play limit is set; cancelled with playAfter 0. */
        fun armPlay(c: Context) {
            val am = c.getSystemService(AlarmManager::class.java) ?: return
            val pi = alarm(c, PLAY)
            if (NuxStore.playAfter(c) <= 0) am.cancel(pi)
            else am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + PLAY_EVERY_MS, PLAY_EVERY_MS, pi)
        }

        /** Posts the notice of a kind; a tap opens MainActivity, wake shows it full-screen where allowed. */
        fun open(c: Context, kind: String, text: String, title: String? = null, wake: Boolean = false) {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            // play and call have no channel text: play goes with study, call with lock
            val ch = if (kind == "study" || kind == "play") "study" else "lock"
            nm.createNotificationChannel(NotificationChannel(ch,
                NuxText.get(c, ch + "_channel"), NotificationManager.IMPORTANCE_HIGH))
            val id = KINDS.indexOf(kind) + 1
            val tap = PendingIntent.getActivity(c, id, Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val b = Notification.Builder(c, ch)
                .setSmallIcon(R.drawable.nux_icon)
                // play has no title text of its own
                .setContentTitle(title ?: if (kind == "play") null else NuxText.get(c, kind + "_title"))
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true)
            if (wake && canFullScreen(c)) b.setFullScreenIntent(tap, true)
            nm.notify(id, b.build())
        }

        /** Removes the lock notice, a call's too. */
        fun clearNotice(c: Context) {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            nm.cancel(KINDS.indexOf("lock") + 1)
            nm.cancel(KINDS.indexOf("call") + 1)
        }

        private fun alarm(c: Context, action: String, at: Long = 0L): PendingIntent =
            PendingIntent.getBroadcast(c, 0,
                Intent(c, NuxAlarm::class.java).setAction(action).putExtra("at", at),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        private fun playCheck(c: Context) {
            val games = NuxUsage.today(c)?.get("games")?.toInt() ?: return
            val now = System.currentTimeMillis()
            // The usage day starts at the device's midnight (NuxUsage.midnight), so the day key
            // follows the same zone; a new day starts from 0.
            val day = LocalDate.now().toString()
            val (lastDay, lastMin, lastAt) = NuxStore.playLast(c)
            if (!NuxRules.playDue(games, NuxStore.playAfter(c),
                    if (lastDay == day) lastMin else 0, lastAt, now)) return
            open(c, "play", NuxText.get(c, "play_text"))
            NuxStore.setPlayLast(c, day, games, now)
        }
    }

    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            STUDY -> {
                open(c, "study", NuxText.get(c, "study_text"), wake = true)
                arm(c, maxOf(System.currentTimeMillis(), i.getLongExtra("at", 0L)))
            }
            PLAY -> playCheck(c)
            Intent.ACTION_BOOT_COMPLETED -> {
                arm(c)
                armPlay(c)
                NuxGuard.sync(c)
                NuxPollJob.sync(c)
            }
        }
    }
}
