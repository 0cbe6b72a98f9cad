/*
 * Keeps a device's lock rules in one private SharedPreferences file: weekly time slots, the
 * current lock with its kind, mode and deadline, a sealed session token, the lock PIN and its
 * retry pause, emergency-exit counters and a capped event log. A lock of kind "call" sits on top
 * of any active lock. setCallLock copies the earlier lock into base* keys, lockActive checks
 * expiry (for calls, by the monotonic clock) and endCall either restores the base lock or clears
 * everything. NuxInboxRules decides the time left, the page-lock kind and whether a base lock
 * comes back. Lock writes use commit, while schedule and settings writes use apply.
 */
package tm.freedu.nux

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Хранилище правил устройства (prefs nux_device): расписание, замок, сессия, PIN, журнал событий.
object NuxStore {
  /**
   * Holds the token already opened from its sealed form, plus the nick and expiry stored in plain
   * prefs.
   */
  class Session(val token: String, val nick: String, val expires: Long)

  // Результат pageLock: был ли замок активен и какого он был вида.
  class PageRes(val active: Boolean, val was: String)

  // aad для запечатанного токена сессии.
  private const val SES_AAD = "nux_poll_token"

  private fun devicePrefs(c: Context) =
    c.getSharedPreferences("nux_device", Context.MODE_PRIVATE)

  // ---- расписание ----

  fun slots(c: Context): List<NuxRules.Slot> =
    parseSlots(devicePrefs(c).getString("slots", "[]") ?: "[]")

  /**
   * Counts only the slots that survive parseSlots filtering, not the raw array entries.
   */
  fun slotsCount(c: Context): Int = slots(c).size

  fun saveSlots(c: Context, json: String) {
    // Stores the JSON as given; slots() filters it on every read, so invalid entries stay stored
    // but are never returned.
    devicePrefs(c).edit().putString("slots", json).apply()
  }

  // Не больше 20 слотов; выключенные, без времени и без дней пропускаются.
  fun parseSlots(json: String): List<NuxRules.Slot> {
    // Unparseable input gives an empty schedule instead of throwing.
    val a = try { JSONArray(json) } catch (_: Exception) { return emptyList() }
    val out = ArrayList<NuxRules.Slot>()
    // Entries past index 19 are never read, and skipped entries still use up the 20, so fewer
    // slots may result.
    for (i in 0 until minOf(a.length(), 20)) {
      val o = a.optJSONObject(i) ?: continue
      // A missing "on" counts as enabled.
      if (!o.optBoolean("on", true)) continue
      val min = NuxRules.minuteOf(o.optString("time", "")) ?: continue
      val arr = o.optJSONArray("days") ?: continue
      val days = HashSet<Int>()
      for (j in 0 until arr.length()) {
        // Non-numeric entries read as -1 and are dropped with other out-of-range days; duplicates
        // collapse, so [1, 1, 7, "x"] gives {1}.
        val d = arr.optInt(j, -1)
        if (d in 0..6) days.add(d)
      }
      if (days.isEmpty()) continue
      out.add(NuxRules.Slot(days, min))
    }
    return out
  }

  /**
   * Writes no "on" field, which parseSlots reads as enabled; minute 545 becomes "09:05".
   */
  fun slotsJson(slots: List<NuxRules.Slot>): String {
    val a = JSONArray()
    for (s in slots) {
      a.put(
        JSONObject()
          .put("days", JSONArray(s.days.sorted()))
          .put("time", "%02d:%02d".format(Locale.ROOT, s.minuteOfDay / 60, s.minuteOfDay % 60))
      )
    }
    return a.toString()
  }

  // ---- блокировка ----

  // Для звоночного замка при действительных монотонных часах остаток берётся по ним,
  // а lockUntil подтягивается, если разошёлся больше чем на 5 секунд.
  @Synchronized
  fun lockActive(c: Context, now: Long = System.currentTimeMillis()): Boolean {
    val until = devicePrefs(c).getLong("lockUntil", 0L)
    // A stored deadline of 0 means no lock, and nothing is logged.
    if (until == 0L) return false
    val isCall = lockKind(c) == "call"
    // The monotonic clock is trusted only for call locks and only within the boot it was recorded
    // in.
    val monoOk = isCall && monoValid(c)
    val left = NuxInboxRules.lockLeft(
      until, now,
      monoOk, devicePrefs(c).getLong("lockMono", 0L), SystemClock.elapsedRealtime(),
    )
    if (left > 0) {
      // Keeps lockUntil in line with the monotonic time left. With until = now+60000 and left =
      // 30000, the gap of 30000 exceeds 5000, so lockUntil becomes now+30000.
      if (monoOk && abs(until - now - left) > 5_000L) {
        devicePrefs(c).edit().putLong("lockUntil", now + left).commit()
      }
      return true
    }

    // Звонок закончился: возвращаем замок, бывший до звонка, если он ещё действует.
    if (isCall && endCall(c, now)) {
      event(c, JSONObject().put("type", "lock_restored").put("why", "call_end"))
      return true
    }
    // An expired non-call lock is cleared here, so the next call stops at the zero check and does
    // not log lock_expired again.
    if (!isCall) clearLock(c)
    event(c, JSONObject().put("type", "lock_expired"))
    return false
  }

  /**
   * Unset keys read as 0 or an empty string.
   */
  fun lockUntil(c: Context) = devicePrefs(c).getLong("lockUntil", 0L)
  fun lockMode(c: Context) = devicePrefs(c).getString("lockMode", "") ?: ""
  fun lockKind(c: Context) = devicePrefs(c).getString("lockKind", "") ?: ""
  fun lockCall(c: Context) = devicePrefs(c).getLong("lockCall", 0L)
  fun lockNick(c: Context) = devicePrefs(c).getString("lockNick", "") ?: ""

  // Время окончания звонка по часам сервера.
  fun lockEndSrv(c: Context) = devicePrefs(c).getLong("lockEndSrv", 0L)

  // Номер загрузки устройства; -1, если прочитать нельзя.
  private fun boot(c: Context): Int =
    try { Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT) }
    catch (_: Exception) { -1 }

  // Монотонные часы верны, только если с момента записи не было перезагрузки.
  private fun monoValid(c: Context): Boolean {
    val b = boot(c)
    // The default -2 matches no real boot count and not the -1 for an unreadable one, so a missing
    // lockBoot always fails the check.
    return b >= 0 && devicePrefs(c).getInt("lockBoot", -2) == b
  }

  // Срок замка по elapsedRealtime вместе с номером загрузки, к которому он относится.
  private fun putMono(c: Context, e: SharedPreferences.Editor, leftMs: Long) =
    e.putLong("lockMono", SystemClock.elapsedRealtime() + leftMs).putInt("lockBoot", boot(c))

  /**
   * A call lock takes its monotonic deadline from the gap to the current wall clock. Any other
   * kind removes every call and base key, so a later call starts fresh. Returns the commit result.
   */
  fun setLock(
    c: Context, until: Long, mode: String, kind: String = "parent", call: Long = 0L,
  ): Boolean {
    val e = devicePrefs(c).edit()
      .putLong("lockUntil", until)
      .putString("lockMode", mode)
      .putString("lockKind", kind)
      .putLong("lockCall", call)
    if (kind == "call") putMono(c, e, until - System.currentTimeMillis())
    else for (k in CALL_KEYS) e.remove(k)
    return e.commit()
  }

  fun clearLock(c: Context): Boolean {
    // lockPin is left untouched here.
    val e = devicePrefs(c).edit()
      .putLong("lockUntil", 0L).putString("lockMode", "")
      .putString("lockKind", "").putLong("lockCall", 0L)
    for (k in CALL_KEYS) e.remove(k)
    return e.commit()
  }

  // Ключи звоночного замка и сохранённого на время звонка базового замка.
  private val CALL_KEYS = listOf(
    "lockNick", "lockEndSrv",
    "lockMono", "lockBoot", "baseUntil", "baseKind", "baseMode", "basePin",
  )

  // Ставит звоночный замок. Уже идущий звонок продлевается, а активный замок
  // другого вида сохраняется в base*, чтобы вернуть его после звонка.
  @Synchronized
  fun setCallLock(
    c: Context, until: Long, mode: String, callId: Long, nick: String,
    endSrv: Long, now: Long,
  ): Boolean {
    // lockActive may first expire a lock, restore a base lock or log events, so prevKind reflects
    // the state after that check.
    val prevActive = lockActive(c, now)
    val prevKind = lockKind(c)
    val e = devicePrefs(c).edit()
    if (prevActive && prevKind == "call") {
      // Extends the running call and keeps the later server end: a stored 1000 and a new 800 keep
      // 1000. Existing base keys survive.
      e.putLong("lockEndSrv", maxOf(lockEndSrv(c), endSrv))
    } else {
      // For a new call, old call and base keys go. An active lock of another kind is saved as the
      // base, with an empty kind saved as "parent".
      for (k in CALL_KEYS) e.remove(k)
      if (prevActive) {
        e.putLong("baseUntil", lockUntil(c))
          .putString("baseKind", prevKind.ifEmpty { "parent" })
          .putString("baseMode", lockMode(c))
          .putString("basePin", devicePrefs(c).getString("lockPin", "") ?: "")
      }
      e.putLong("lockEndSrv", endSrv)
    }
    e.putLong("lockUntil", until)
      .putString("lockMode", mode)
      .putString("lockKind", "call")
      .putLong("lockCall", callId)
      .putString("lockNick", nick)
    // The monotonic deadline uses the caller's now, the same instant lockActive was checked with.
    putMono(c, e, until - now)
    return e.commit()
  }

  // Замок по запросу: срок не короче уже действующего; вид замка решает NuxInboxRules.pageLock.
  @Synchronized
  fun pageLock(
    c: Context, now: Long, minutes: Int, mode: String, kind: String, callId: Long,
    pin: String?,
  ): PageRes {
    val prevActive = lockActive(c, now)
    val was = if (prevActive) lockKind(c).ifEmpty { "parent" } else ""
    // The deadline never shortens: a lock active until T+30 min, given a 10-minute request at T,
    // stays at T+30 min.
    val until = maxOf(
      if (prevActive) lockUntil(c) else 0L,
      now + NuxRules.lockMinutes(minutes) * 60_000L,
    )
    val pl = NuxInboxRules.pageLock(was, kind, callId, pin != null)
    if (pl.newCall) {
      // A new call lock takes the current session nick and a server end of 0.
      setCallLock(c, until, mode, callId, sessionNick(c), 0L, now)
    } else {
      // If the resulting kind is "call", the larger of the stored and requested call ids is kept.
      setLock(c, until, mode, pl.kind, if (pl.kind == "call") maxOf(lockCall(c), callId) else 0L)
    }
    if (pin != null) {
      setLockPin(c, pin)
      // Besides storing the PIN, a saved base of kind "self" is relabelled "parent".
      if (devicePrefs(c).getString("baseKind", "") == "self") {
        devicePrefs(c).edit().putString("baseKind", "parent").commit()
      }
    } else if (!prevActive) {
      // With no PIN and no earlier lock, the PIN is emptied so that an old one does not apply to
      // the new lock.
      setLockPin(c, "")
    }
    // Starting a lock from an unlocked state disarms the emergency exit.
    if (!prevActive) setEmergencyArm(c, 0L)
    return PageRes(prevActive, was)
  }

  // Возвращает сохранённый базовый замок, если он ещё действует; иначе снимает замок.
  @Synchronized
  fun endCall(c: Context, now: Long = System.currentTimeMillis()): Boolean {
    val p = devicePrefs(c)
    val kind = p.getString("baseKind", "") ?: ""
    val bu = p.getLong("baseUntil", 0L)
    // If baseBack refuses, clearLock drops the call and base keys, but lockPin stays.
    if (!NuxInboxRules.baseBack(kind, bu, now)) {
      clearLock(c)
      return false
    }
    // Copies the base values back, basePin included, and deletes the call and base keys in the
    // same commit.
    val e = p.edit().putLong("lockUntil", bu)
      .putString("lockMode", p.getString("baseMode", "") ?: "")
      .putString("lockKind", kind)
      .putLong("lockCall", 0L)
      .putString("lockPin", p.getString("basePin", "") ?: "")
    for (k in CALL_KEYS) e.remove(k)
    return e.commit()
  }

  // После перезагрузки срок звонка пересчитывается по серверному времени.
  fun syncCallClock(c: Context, serverNow: Long, localNow: Long) {
    // This runs only for a call lock whose boot changed or cannot be read. With lockEndSrv=100000
    // and serverNow=40000, the 60000 left is applied to the local clock and re-based on this boot.
    if (lockKind(c) == "call" && !monoValid(c)) {
      val left = lockEndSrv(c) - serverNow
      // When left is zero or less, nothing changes and lockActive ends the lock later; a server
      // end of 0 from pageLock always falls here.
      if (left > 0) {
        val e = devicePrefs(c).edit().putLong("lockUntil", localNow + left)
        putMono(c, e, left)
        e.commit()
      }
    }
  }

  /**
   * Usage belongs to a month key, so a different month reads as 0 and the count restarts.
   */
  fun emergencyUsed(c: Context, month: String): Int =
    if (devicePrefs(c).getString("emMonth", "") == month) devicePrefs(c).getInt("emUsed", 0) else 0

  // 0 = экстренный выход не взведён.
  fun emergencyArm(c: Context) = devicePrefs(c).getLong("emArm", 0L)
  fun setEmergencyArm(c: Context, at: Long): Boolean =
    devicePrefs(c).edit().putLong("emArm", at).commit()

  /**
   * Increments usage and disarms in one commit; a new month starts at 1.
   */
  fun emergencySpent(c: Context, month: String): Boolean =
    devicePrefs(c).edit().putString("emMonth", month)
      .putInt("emUsed", emergencyUsed(c, month) + 1)
      .putLong("emArm", 0L)
      .commit()

  // ---- сессия ----

  fun session(c: Context): Session? = sessionRes(c).second

  /**
   * Reports the NuxSecret status along with the session. An absent token is OK with null, while a
   * token that fails to open yields its status and null.
   */
  fun sessionRes(c: Context): Pair<NuxSecret.St, Session?> {
    val p = devicePrefs(c)
    val sealed = p.getString("sesTok", "") ?: ""
    if (sealed.isEmpty()) return Pair(NuxSecret.St.OK, null) // нет сессии -- не ошибка
    val r = NuxSecret.openRes(sealed, SES_AAD)
    return Pair(
      r.st,
      r.plain?.let {
        Session(it, p.getString("sesNick", "") ?: "", p.getLong("sesExp", 0))
      },
    )
  }

  /**
   * Checks only that a sealed string is present, not that it opens.
   */
  fun hasSession(c: Context) = (devicePrefs(c).getString("sesTok", "") ?: "").isNotEmpty()

  fun sessionNick(c: Context): String {
    if (!hasSession(c)) return ""
    return devicePrefs(c).getString("sesNick", "") ?: ""
  }

  fun setSession(c: Context, token: String, nick: String, expires: Long): Boolean {
    // If sealing fails, nothing is written and false is returned.
    val sealed = NuxSecret.seal(token, SES_AAD) ?: return false
    val e = devicePrefs(c).edit()
      .putString("sesTok", sealed).putString("sesNick", nick).putLong("sesExp", expires)
    // Другой ник -- сбрасываем позицию ящика и отметку связи.
    if (devicePrefs(c).getString("sesNick", "") != nick) {
      e.putLong("inboxAfter", -1).putLong("linkOk", 0L)
    }
    return e.commit()
  }

  fun clearSession(c: Context): Boolean =
    devicePrefs(c).edit().remove("sesTok").remove("sesNick").remove("sesExp")
      .putLong("inboxAfter", -1).putLong("linkOk", 0L).commit()

  fun inboxAfter(c: Context) = devicePrefs(c).getLong("inboxAfter", -1)
  /**
   * Every inbox advance also stamps linkOk with the current time.
   */
  fun setInboxAfter(c: Context, id: Long): Boolean =
    devicePrefs(c).edit().putLong("inboxAfter", id).putLong("linkOk", System.currentTimeMillis()).commit()

  // Время последнего успешного опроса ящика.
  fun linkOk(c: Context) = devicePrefs(c).getLong("linkOk", 0L)

  // ---- PIN замка ----

  fun setLockPin(c: Context, json: String) {
    val e = devicePrefs(c).edit().putString("lockPin", json)
    // При сохранённом базовом замке новый PIN переходит и к нему.
    if (json.isNotEmpty() && (devicePrefs(c).getString("baseKind", "") ?: "").isNotEmpty()) {
      e.putString("basePin", json)
    }
    // Unlike the lock writes, this one uses apply.
    e.apply()
  }

  fun lockPin(c: Context): NuxRules.PinVerifier? {
    val o = try {
      // An empty or malformed value yields null; missing fields reach pinVerifier as "" or 0.
      JSONObject(devicePrefs(c).getString("lockPin", "") ?: "")
    } catch (_: Exception) { return null }
    return NuxRules.pinVerifier(
      o.optString("alg"), o.optInt("iter", 0), o.optString("salt"), o.optString("hash"),
    )
  }

  fun pinPause(c: Context) = devicePrefs(c).getLong("pinPause", 0L)

  fun pinFailed(c: Context, now: Long) {
    // Failures accumulate until pinPassed resets them, and NuxRules turns the count into the pause
    // deadline.
    val n = devicePrefs(c).getInt("pinFails", 0) + 1
    devicePrefs(c).edit().putInt("pinFails", n)
      .putLong("pinPause", NuxRules.pinPauseUntil(n, now)).commit()
  }

  fun pinPassed(c: Context) =
    devicePrefs(c).edit().putInt("pinFails", 0).putLong("pinPause", 0L).commit()

  // ---- расписание: состояние ----

  fun schedPending(c: Context) = devicePrefs(c).getBoolean("schedPending", false)
  fun setSchedPending(c: Context, on: Boolean) =
    devicePrefs(c).edit().putBoolean("schedPending", on).apply()

  fun playAfter(c: Context) = devicePrefs(c).getInt("playAfter", 0)
  fun setPlayAfter(c: Context, min: Int) =
    devicePrefs(c).edit().putInt("playAfter", min).apply()

  /**
   * Returns the day, minute and timestamp, defaulting to "", 0 and 0.
   */
  fun playLast(c: Context) = Triple(
    devicePrefs(c).getString("playDay", "") ?: "",
    devicePrefs(c).getInt("playMin", 0),
    devicePrefs(c).getLong("playAt", 0L),
  )

  fun setPlayLast(c: Context, day: String, min: Int, at: Long) =
    devicePrefs(c).edit()
      .putString("playDay", day).putInt("playMin", min).putLong("playAt", at).apply()

  // ---- настройки ----

  fun lang(c: Context) = devicePrefs(c).getString("lang", "ru") ?: "ru"
  fun setLang(c: Context, l: String) =
    devicePrefs(c).edit().putString("lang", l).apply()

  // Отметка снятия администратора действует одну минуту.
  fun setAdminRelease(c: Context, on: Boolean) =
    devicePrefs(c).edit().putLong("adminReleaseAt", if (on) System.currentTimeMillis() else 0).apply()
  /**
   * Passing false stores 0, which makes the difference far larger than 60 seconds.
   */
  fun adminRelease(c: Context): Boolean =
    System.currentTimeMillis() - devicePrefs(c).getLong("adminReleaseAt", 0) < 60_000

  // ---- журнал событий ----

  private const val EVENTS_MAX = 50

  // Добавляет событие (с отметкой времени), хранит не больше EVENTS_MAX последних.
  @Synchronized
  fun event(c: Context, e: JSONObject) {
    // A caller-supplied "at" is kept, and the passed object itself is modified.
    if (!e.has("at")) e.put("at", System.currentTimeMillis())
    // A corrupt log is replaced by an empty one.
    val a = try { JSONArray(devicePrefs(c).getString("events", "[]")) } catch (_: Exception) { JSONArray() }
    a.put(e)
    // The oldest entries go first, so a 51st event drops index 0.
    while (a.length() > EVENTS_MAX) a.remove(0)
    devicePrefs(c).edit().putString("events", a.toString()).commit()
    // The UI is poked only after the write has committed.
    MainActivity.pokeEvents()
  }

  // Забирает накопленные события и очищает журнал.
  @Synchronized
  fun takeEvents(c: Context): String {
    // Synchronized with event, so no event can be written between this read and the reset.
    val s = devicePrefs(c).getString("events", "[]") ?: "[]"
    devicePrefs(c).edit().putString("events", "[]").commit()
    return s
  }
}
