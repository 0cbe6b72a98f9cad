/*
 * Turns today's usage events, from local midnight to now, into foreground minutes per wallet:
 * games, video, social and other. Resumes and pauses are paired per package, and sessions still
 * open count up to now. This app and the home launcher are left out, and every other package is
 * sorted by its ApplicationInfo category. Without usage access it returns null.
 */
package tm.freedu.nux

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import java.util.Calendar

// Время использования приложений. Пользователь сам даёт
// право в настройках Android (PACKAGE_USAGE_STATS — «доступ к
// использованию»).
object NuxUsage {

    /**
     * Checks the usage-stats app op for this app's own uid. Only MODE_ALLOWED counts, so any other
     * mode reads as not granted.
     */
    fun granted(c: Context): Boolean {
        val a = c.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            a.unsafeCheckOpNoThrow("android:get_usage_stats",
                Process.myUid(), c.packageName)
        else @Suppress("DEPRECATION")
            a.checkOpNoThrow("android:get_usage_stats",
                Process.myUid(), c.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    // Время локальной полуночи текущего дня.
    fun midnight(): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    // Минуты за сегодняшний период, разложенные по кошелькам
    // вкладки. null = доступа нет.
    fun today(c: Context): Map<String, Long>? {
        if (!granted(c)) return null
        val usm = c.getSystemService(UsageStatsManager::class.java)
            ?: return null
        val now = System.currentTimeMillis()
        val fg = HashMap<String, Long>()
        val acc = HashMap<String, Long>()
        val ev = usm.queryEvents(midnight(), now)
        val e = UsageEvents.Event()
        while (ev.hasNextEvent()) {
            ev.getNextEvent(e)
            if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                // A second resume with no pause in between overwrites the start, so the earlier
                // open stretch is lost.
                fg[e.packageName] = e.timeStamp
            } else if (e.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                // A pause with no resume since midnight finds nothing here and is dropped. Remove
                // also closes the pair.
                val t0 = fg.remove(e.packageName)
                if (t0 != null) acc[e.packageName] =
                    (acc[e.packageName] ?: 0L) + (e.timeStamp - t0)
            }
        }
        // Открыт и держится прямо сейчас — считаем от старта до сейчас.
        fg.forEach { (p, t0) ->
            acc[p] = (acc[p] ?: 0L) + (now - t0)
        }

        val pm = c.packageManager
        // Package of the activity that answers the home intent. If none resolves, no package is
        // skipped as the launcher.
        val launcher = pm.resolveActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), 0
        )?.activityInfo?.packageName

        val b = linkedMapOf(
            "games" to 0L, "video" to 0L, "social" to 0L, "other" to 0L
        )
        for ((pkg, ms) in acc) {
            if (pkg == c.packageName || pkg == launcher) continue
            val ai = try {
                pm.getApplicationInfo(pkg, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                continue
            }
            // Сама Android пометила игрой — это игра.
            val wallet = when {
                // Game is checked first, by category or by FLAG_IS_GAME, so it wins over the other
                // labels.
                ai.category == ApplicationInfo.CATEGORY_GAME ||
                (ai.flags and ApplicationInfo.FLAG_IS_GAME) != 0 -> "games"
                ai.category == ApplicationInfo.CATEGORY_VIDEO -> "video"
                ai.category == ApplicationInfo.CATEGORY_SOCIAL -> "social"
                else -> "other"
            }
            // Milliseconds are summed per wallet and rounded only at the end. Two apps of 30,000
            // ms give one minute, where rounding each one would give two.
            b[wallet] = (b[wallet] ?: 0L) + ms
        }
        // В минутах, одно округление на итог.
        return b.mapValues { (_, ms) -> Math.round(ms / 60000.0) }
    }
}
