/*
 * Stateless rules for weekly schedules, app allow-listing, play limits, PIN checks, emergency
 * waits and lock lengths. Callers pass in timestamps, counters and stored values. All times are
 * epoch milliseconds, and local time is a fixed +05:00 offset with no daylight saving. The PIN
 * helpers check input against a stored PBKDF2-SHA256 hash. The vendor table lists settings screens
 * by device maker.
 */
package tm.freedu.nux

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object NuxRules {

    /**
     * days counts 0–6 from Sunday. minuteOfDay is minutes after local midnight, as returned by
     * minuteOf.
     */
    class Slot(val days: Set<Int>, val minuteOfDay: Int)

    const val EMERGENCY_WAIT_MS = 60 * 1000L
    const val EMERGENCY_WAIT_OVER_MS = 10 * 60 * 1000L
    const val EMERGENCY_PER_MONTH = 3
    const val EMERGENCY_ARM_MS = 10 * 60 * 1000L
    const val PIN_TRIES = 5
    const val PIN_PAUSE_MS = 15 * 60 * 1000L
    const val LOCK_MAX_MIN = 360
    const val TZ_MS = 5 * 3_600_000L               // +05:00
    private const val DAY_MS = 24 * 3_600_000L
    private const val WEEK_MS = 7 * DAY_MS
    /**
     * foreground treats an event of this type as a resume.
     */
    const val RESUMED = 1

    private val TIME = Regex("^([01]\\d|2[0-3]):([0-5]\\d)$")
    /**
     * Packages that allowed always accepts.
     */
    val ALWAYS = setOf("android", "com.android.systemui",
        "com.android.phone", "com.android.server.telecom", "com.android.incallui",
        "com.android.dialer", "com.google.android.dialer", "com.samsung.android.incallui",
        "com.samsung.android.dialer", "com.android.emergency",
        "com.google.android.apps.safetyhub",
        "com.android.deskclock", "com.google.android.deskclock",
        "com.sec.android.app.clockpackage", "com.android.alarmclock")
    val EMERGENCY = setOf("03", "112", "01", "02", "04")
    private val B64U = Regex("^[A-Za-z0-9_-]+$")
    private val PIN = Regex("^\\d{4,12}$")

    /**
     * Parses strict 24-hour "HH:MM" text, so "07:30" gives 450. "7:30", "24:00" and null give
     * null.
     */
    fun minuteOf(t: String?): Int? {
        val m = TIME.matchEntire(t ?: return null) ?: return null
        return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
    }

    /**
     * Returns the earliest UTC instant strictly after nowMs that falls on any slot, or null when
     * no slot has a valid day. For example, nowMs=0 is 05:00 local on a Thursday (curDow 4). A
     * Thursday 04:00 slot has already passed, so it moves a week ahead:
     * 604,800,000+14,400,000−18,000,000 gives 601,200,000.
     */
    fun next(slots: List<Slot>, nowMs: Long): Long? {
        val localMs = nowMs + TZ_MS
        val todayMs = Math.floorDiv(localMs, DAY_MS) * DAY_MS
        // days 0–6 counted from Sunday, epoch day 0 is a Thursday
        val curDow = Math.floorMod(Math.floorDiv(localMs, DAY_MS) + 4, 7L).toInt()
        var best: Long? = null
        for (s in slots) {
            val tod = s.minuteOfDay * 60_000L
            for (dw in s.days) {
                if (dw !in 0..6) continue
                val dtoday = Math.floorMod(dw - curDow, 7) * DAY_MS
                var at = todayMs + dtoday + tod
                // A slot exactly at now also moves a week ahead, which keeps the result strictly
                // in the future.
                if (at <= localMs) at += WEEK_MS
                if (best == null || at < best) best = at
            }
        }
        return best?.minus(TZ_MS)
    }

    /**
     * A null package counts as allowed.
     */
    fun allowed(pkg: String?, own: String, extra: Set<String>): Boolean =
        pkg == null || pkg == own || pkg in ALWAYS || pkg in extra

    /**
     * The last RESUMED event wins. With no such event, prev is kept.
     */
    fun foreground(prev: String?, events: List<Pair<Int, String>>): String? {
        var fg = prev
        for ((type, pkg) in events) if (type == RESUMED) fg = pkg
        return fg
    }

    /**
     * afterMin must be positive and reached, and playMin must exceed the lastPlayMin at which this
     * last fired. everyMs must also have passed, two hours by default. For example, afterMin 60,
     * playMin 75, lastPlayMin 70 and a last firing three hours ago give true.
     */
    fun playDue(
        playMin: Int,
        afterMin: Int,
        lastPlayMin: Int,
        lastAtMs: Long,
        nowMs: Long,
        everyMs: Long = 2 * 3_600_000L,
    ): Boolean = afterMin > 0 && playMin >= afterMin && playMin > lastPlayMin &&
        nowMs - lastAtMs >= everyMs

    class PinVerifier(val iter: Int, val salt: ByteArray, val hash: ByteArray)

    /**
     * A 43-character hash decodes to 32 bytes, which matches the 256-bit key in pinMatches. The
     * salt's 22–43 characters give 16–32 bytes. Lengths of the form 4k+1, such as 25, make the
     * decoder throw, and that returns null.
     */
    fun pinVerifier(alg: String?, iter: Int, salt: String?, hash: String?): PinVerifier? {
        if (alg != "pbkdf2-sha256" || iter !in 100_000..2_000_000 ||
            salt == null || !salt.matches(B64U) || salt.length !in 22..43 ||
            hash == null || !hash.matches(B64U) || hash.length != 43) return null
        return try {
            val d = Base64.getUrlDecoder()
            PinVerifier(iter, d.decode(salt), d.decode(hash))
        } catch (_: IllegalArgumentException) { null }
    }

    fun pinMatches(pin: String?, v: PinVerifier): Boolean {
        // The PIN must be 4–12 digits.
        if (pin == null || !pin.matches(PIN)) return false
        val spec = PBEKeySpec(pin.toCharArray(), v.salt, v.iter, 256)
        val got = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // Wipes the spec's copy of the PIN. The comparison runs in constant time.
        spec.clearPassword()
        return MessageDigest.isEqual(got, v.hash)
    }

    /**
     * Returns a pause at 5, 10, 15… failures and 0, meaning no pause, otherwise.
     */
    fun pinPauseUntil(fails: Int, nowMs: Long): Long =
        if (fails > 0 && fails % PIN_TRIES == 0) nowMs + PIN_PAUSE_MS else 0

    fun emergencyNeed(used: Int): Long =
        if (used < EMERGENCY_PER_MONTH) EMERGENCY_WAIT_MS else EMERGENCY_WAIT_OVER_MS

    /**
     * Gives a "YYYY-MM" key in local time. For example, 19:00 UTC on a month's last day already
     * counts as the next month.
     */
    fun monthOf(nowMs: Long): String {
        val d = Instant.ofEpochMilli(nowMs + TZ_MS).atZone(ZoneOffset.UTC)
        return "%04d-%02d".format(Locale.ROOT, d.year, d.monthValue)
    }

    /**
     * Returns -1 when nothing is armed, when armAt is in the future, or when more than need plus
     * 10 minutes has passed. Otherwise it returns the remaining wait, never below 0. For example,
     * with used=3 and arming two minutes ago, need is 600,000 and the result is 480,000.
     */
    fun emergencyWait(used: Int, armAt: Long, nowMs: Long): Long {
        val need = emergencyNeed(used)
        return if (armAt <= 0 || nowMs < armAt || nowMs - armAt > need + EMERGENCY_ARM_MS) -1
            else maxOf(0L, armAt + need - nowMs)
    }

    /**
     * Zero, negative and oversized requests all become 360, not 1.
     */
    fun lockMinutes(asked: Int): Int =
        if (asked in 1..LOCK_MAX_MIN) asked else LOCK_MAX_MIN

    /**
     * Returns (package, activity) pairs picked by a case-insensitive maker name. Unknown makers
     * get an empty list.
     */
    fun autostartScreens(maker: String): List<Pair<String, String>> =
        when (maker.lowercase()) {
            "xiaomi", "poco", "redmi" -> listOf(
                "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
                "com.miui.powerkeeper" to "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
            "huawei", "honor" -> listOf(
                "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
                "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            "oppo", "realme", "oneplus" -> listOf(
                "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
                "com.oplus.safecenter" to "com.oplus.safecenter.permission.startup.StartupAppListActivity")
            "vivo", "iqoo" -> listOf(
                "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
            "samsung" -> listOf(
                "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
                "com.samsung.android.sm" to "com.samsung.android.sm.battery.ui.BatteryActivity")
            else -> emptyList()
        }
}
