/*
 * Exposes the app's device functions to its web page as @JavascriptInterface methods, each
 * returning a JSON string that the page parses. Read-only calls report permission and stored
 * state. Calls that change the lock, device admin or session first check the page key with key.ok
 * and answer "forbidden" when it fails. Lock state is kept in NuxStore and shared with NuxGuard,
 * NuxAlarm and MainActivity: lock() writes it and starts either the overlay guard or screen
 * pinning, and exitLock() clears it after a PIN, emergency or release check. Bridge calls arrive
 * off the main thread, so anything touching the Activity is posted through ui() and runs after the
 * JSON answer has already been returned.
 */
package tm.freedu.nux

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

// JS-мост страницы: разрешения, замок, расписание, сессия связи.
class NuxDevice(private val act: Activity, private val key: BridgeKey) {

    /**
     * The shared answer for every keyed call whose key fails key.ok, sent before any other check
     * runs.
     */
    private fun forbidden() = json("ok" to false, "reason" to "forbidden")

    // перед системным экраном снимаем закрепление pin-замка, чтобы
    // экран настроек открылся; после возврата закрепление восстановится
    private fun unpinForSystem() {
        if (NuxStore.lockActive(act) && NuxStore.lockMode(act) == "pin" && pinned()) {
            // The flag is set only when pinning is actually removed here, so a guard-mode lock or
            // an unpinned task never asks for re-pinning.
            MainActivity.repinAfterSystem = true
            act.stopLockTask()
        }
    }

    /**
     * Volatile because lock() reads and clears it on the bridge thread while its ui block sets it
     * on the main thread.
     */
    @Volatile
    private var pinSeen = false   // закрепление уже было замечено при текущем замке

    // PIN выхода с паузой после неудачных попыток; null — PIN верный
    private fun checkPin(pin: String?): String? {
        // Callers use checkPin(pin)?.let { return it }, so the returned string is sent to the page
        // unchanged. Without a stored verifier no PIN can pass, and the answer is no_pin.
        val v = NuxStore.lockPin(act) ?: return json("ok" to false, "reason" to "no_pin")
        val now = System.currentTimeMillis()
        // pinPause is an end timestamp, and wait is the time still left: a pause ending at 10 000
        // with now at 7 000 gives wait 3 000, and the PIN is not compared at all.
        val wait = NuxStore.pinPause(act) - now
        if (wait > 0) return json("ok" to false, "reason" to "wait", "wait" to wait)
        if (!NuxRules.pinMatches(pin, v)) {
            // The failure is stored with the current time, which pinPause reads on the next
            // attempt.
            NuxStore.pinFailed(act, now)
            return json("ok" to false, "reason" to "bad_pin")
        }
        NuxStore.pinPassed(act)
        return null
    }

    /**
     * Null values are stored as JSONObject.NULL because JSONObject.put with a null value removes
     * the key, so the page always receives the key with an explicit null.
     */
    private fun json(vararg kv: Pair<String, Any?>) =
        JSONObject().apply { for ((k, v) in kv) put(k, v ?: JSONObject.NULL) }.toString()

    /**
     * Any exception from f is swallowed, so a failed startActivity or lock-task call cannot crash
     * the app, and the caller never learns of it.
     */
    private fun ui(f: () -> Unit) = act.runOnUiThread {
        try { f() } catch (_: Exception) {}
    }

    private fun pkgUri() = Uri.parse("package:${act.packageName}")

    /**
     * When the activity is not a MainActivity, lock task is started directly.
     */
    private fun askPin() {
        (act as? MainActivity)?.askPin() ?: act.startLockTask()
    }

    /**
     * Any lock-task state other than NONE counts as pinned, and a missing ActivityManager reads as
     * not pinned.
     */
    private fun pinned(): Boolean =
        act.getSystemService(ActivityManager::class.java)
            ?.lockTaskModeState?.let { it != ActivityManager.LOCK_TASK_MODE_NONE } ?: false

    private fun notificationsOk(): Boolean =
        act.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true

    private fun batteryOk(): Boolean =
        act.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(act.packageName) == true

    /**
     * Gathers everything the page needs in one object: permissions, lock fields, the next schedule
     * slot (JSON null when there is none), play delay, link session and emergency counters. In
     * supports, only autostart and otp vary.
     */
    @JavascriptInterface
    fun status(): String {
        // One timestamp feeds the lock check, the schedule and the emergency counters, so all
        // three agree.
        val now = System.currentTimeMillis()
        return JSONObject()
            .put("ok", true)
            .put("platform", "android")
            .put("usage", NuxUsage.granted(act))
            .put("overlay", Settings.canDrawOverlays(act))
            .put("exactAlarm", NuxAlarm.exactAllowed(act))
            .put("fullScreen", NuxAlarm.canFullScreen(act))
            .put("notifications", notificationsOk())
            .put("battery", batteryOk())
            .put("admin", NuxAdmin.active(act))
            .put("pinned", pinned())
            .put("locked", NuxStore.lockActive(act, now))
            .put("lockMode", NuxStore.lockMode(act))
            .put("lockUntil", NuxStore.lockUntil(act))
            .put("lockKind", NuxStore.lockKind(act))
            .put("lockCall", NuxStore.lockCall(act))
            .put("schedule", JSONObject()
                .put("slots", NuxStore.slotsCount(act))
                .put("next", NuxRules.next(NuxStore.slots(act), now)
                    ?: JSONObject.NULL))
            .put("play", JSONObject().put("after_min", NuxStore.playAfter(act)))
            .put("link", JSONObject().put("on", NuxStore.hasSession(act))
                .put("nick", NuxStore.sessionNick(act)).put("via", "service")
                // время последнего удачного обмена со службой связи
                .put("last_ok", NuxStore.linkOk(act)))
            .put("emergency", emergency(now))
            .put("supports", JSONObject()
                .put("usage", true).put("lock", true)
                .put("schedule", true).put("play", true).put("admin", true)
                .put("emergencyCall", true).put("autostart", autostartScreens().isNotEmpty())
                .put("calls", true).put("selfEmergency", true).put("otp", NuxOtp.supported(act))
                .put("emergencyArm", true).put("callLock", true))
            .toString()
    }

    @JavascriptInterface
    fun wizard(): String {
        val arr = JSONArray()
        // ok is sent as JSON null when the state cannot be read.
        fun step(id: String, ok: Boolean?) = arr.put(
            JSONObject().put("id", id).put("ok", ok ?: JSONObject.NULL))
        step("usage", NuxUsage.granted(act))
        step("overlay", Settings.canDrawOverlays(act))
        step("notifications", notificationsOk())
        // The fullScreen and exactAlarm steps appear only from API 34 and API 31, where each is a
        // separate user setting.
        if (Build.VERSION.SDK_INT >= 34)
            step("fullScreen", NuxAlarm.canFullScreen(act))
        if (Build.VERSION.SDK_INT >= 31)
            step("exactAlarm", NuxAlarm.exactAllowed(act))
        step("battery", batteryOk())
        if (autostartScreens().isNotEmpty())
            step("autostart", null) // состояние автозапуска проверить нельзя
        step("admin", NuxAdmin.active(act))
        return arr.toString()
    }

    @JavascriptInterface fun hasUsage(): Boolean = NuxUsage.granted(act)
    @JavascriptInterface fun hasOverlay(): Boolean = Settings.canDrawOverlays(act)
    @JavascriptInterface fun hasExactAlarm(): Boolean = NuxAlarm.exactAllowed(act)
    @JavascriptInterface fun hasFullScreen(): Boolean = NuxAlarm.canFullScreen(act)
    @JavascriptInterface fun hasNotifications(): Boolean = notificationsOk()
    @JavascriptInterface fun hasBattery(): Boolean = batteryOk()
    @JavascriptInterface fun isAdmin(): Boolean = NuxAdmin.active(act)

    // при активном замке настройки открываются только в режиме pin
    @JavascriptInterface
    fun openSettings(id: String?): String {
        // Guard mode refuses. Pin mode is allowed because unpinForSystem can lift pinning while
        // the system screen is open.
        if (NuxStore.lockActive(act) && NuxStore.lockMode(act) != "pin")
            return json("ok" to false, "reason" to "locked")
        // Each id maps to an intent. Branches that give null on this API level end as not_needed,
        // while autostart, admin and unknown ids return from inside the when.
        val intent = when (id) {
            "usage" -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkgUri())
            "fullScreen" -> if (Build.VERSION.SDK_INT >= 34)
                Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", pkgUri()) else null
            "exactAlarm" -> if (Build.VERSION.SDK_INT >= 31)
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkgUri()) else null
            "battery" -> if (!batteryOk())
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkgUri())
            else Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            "notifications" -> if (Build.VERSION.SDK_INT >= 33 && !notificationsOk()
                && act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !act.getPreferences(Context.MODE_PRIVATE)
                    .getBoolean("askedNotif", false)) {
                // первый раз — системный диалог разрешения, дальше — экран настроек
                act.getPreferences(Context.MODE_PRIVATE)
                    .edit().putBoolean("askedNotif", true).apply()
                // The bridge answers at once with asked:true, and the outcome of the request is
                // not reported through this call.
                ui { act.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7) }
                return json("ok" to true, "asked" to true)
            } else Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE, act.packageName)
            "autostart" -> { openAutostart(); return json("ok" to true) } // свой перебор экранов, а не общий intent ниже
            "app" -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri())
            "admin" -> return requestAdmin()
            else -> return json("ok" to false, "reason" to "bad_id")
        } ?: return json("ok" to false, "reason" to "not_needed")
        // If the specific screen cannot start, the app details page opens instead. A failure of
        // that fallback is swallowed by ui.
        ui {
            unpinForSystem()
            try { act.startActivity(intent) }
            catch (_: Exception) {
                act.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri()))
            }
        }
        return json("ok" to true)
    }

    // первый открывшийся экран автозапуска производителя, иначе — карточка приложения
    private fun openAutostart() = ui {
        unpinForSystem()
        // Tries each manufacturer component in order and stops at the first one that starts. A
        // missing activity throws, and the loop moves on to the next pair.
        for ((p, c) in autostartScreens()) try {
            act.startActivity(Intent().setComponent(ComponentName(p, c))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return@ui
        } catch (_: Exception) {}
        act.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri()))
    }

    /**
     * A null manufacturer becomes an empty string. An empty result hides the autostart step in
     * wizard and makes supports.autostart false.
     */
    private fun autostartScreens() =
        NuxRules.autostartScreens(Build.MANUFACTURER.orEmpty())

    @JavascriptInterface
    fun requestAdmin(): String {
        // When admin is already active, nothing opens and already:true is returned.
        if (NuxAdmin.active(act)) return json("ok" to true, "already" to true)
        ui {
            unpinForSystem()
            act.startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    NuxAdmin.component(act))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    NuxText.get(act, "admin_explain")))
        }
        return json("ok" to true) // результат системного диалога сюда не возвращается
    }

    // снятие админки — только с ключом и PIN выхода
    @JavascriptInterface fun releaseAdmin(k: String?, pin: String?): String {
        // The checks run in order: key, then success without action if admin is already inactive,
        // then the PIN with its failure pause.
        if (!key.ok(k)) return forbidden()
        if (!NuxAdmin.active(act)) return json("ok" to true)
        checkPin(pin)?.let { return it }
        // флаг ставится до removeActiveAdmin
        NuxStore.setAdminRelease(act, true)
        // If DevicePolicyManager is missing, removal is skipped but ok is still returned.
        act.getSystemService(DevicePolicyManager::class.java)
            ?.removeActiveAdmin(NuxAdmin.component(act))
        return json("ok" to true)
    }

    @JavascriptInterface
    fun usageToday(): String {
        // null — нет доступа к статистике использования
        val m = NuxUsage.today(act)
            ?: return json("ok" to false, "reason" to "no_permission")
        // Each package's value from NuxUsage.today is copied unchanged under min, and from is
        // NuxUsage.midnight().
        val minutes = JSONObject()
        for ((p, ms) in m) minutes.put(p, ms)
        return JSONObject()
            .put("ok", true)
            .put("from", NuxUsage.midnight())
            .put("min", minutes)
            .toString()
    }

    @JavascriptInterface
    fun scheduleOpen(slots: String?): String {
        // A null input or one over 20 000 characters is refused before parsing.
        if (slots == null || slots.length > 20_000)
            return json("ok" to false, "reason" to "bad_slots")
        val list = NuxStore.parseSlots(slots)
        // сохраняется нормализованный список, не сырой ввод
        NuxStore.saveSlots(act, NuxStore.slotsJson(list))
        // Re-arms from the newly saved list. next is whatever NuxAlarm.arm returns, and null goes
        // out as JSON null.
        val next = NuxAlarm.arm(act)
        return json("ok" to true, "slots" to list.size, "next" to next,
            "exact" to NuxAlarm.exactAllowed(act))
    }

    @JavascriptInterface
    fun cancelOpen(): String {
        // Saves an empty list before arm(), so arm works from no slots at all.
        NuxStore.saveSlots(act, "[]")
        NuxAlarm.arm(act)
        return json("ok" to true)
    }

    @JavascriptInterface
    fun watchPlay(afterMin: Double): String {
        // NaN and infinities become -1 and are rejected. Finite values are truncated, so 14.9
        // becomes 14 and fails, while 15.7 becomes 15 and passes. 0 is accepted alongside 15 to
        // 300.
        val m = if (afterMin.isFinite()) afterMin.toInt() else -1
        if (m != 0 && m !in 15..300)
            return json("ok" to false, "reason" to "bad_minutes")
        NuxStore.setPlayAfter(act, m)
        NuxAlarm.armPlay(act)
        return json("ok" to true, "after_min" to m,
            "usage" to NuxUsage.granted(act))
    }

    // ── lock ────────────────────────────────────────────────────────

    @JavascriptInterface
    fun lock(k: String?, opts: String?): String {
        if (!key.ok(k)) return forbidden()
        // Missing or broken options fall back to an empty object, so the defaults apply: minutes
        // 0, empty kind and no exit PIN.
        val o = runCatching { JSONObject(opts ?: "{}") }.getOrDefault(JSONObject())
        val now = System.currentTimeMillis()
        val exitPin: JSONObject? = o.optJSONObject("exit_pin")
        // The exit_pin JSON is stored with the lock only when a verifier could be built from it;
        // otherwise the lock has no exit PIN.
        val pin = exitPin?.let { NuxRules.pinVerifier(
            it.optString("alg"), it.optInt("iter", 0),
            it.optString("salt"), it.optString("hash")) }
        val call = if (o.optString("kind") == "call")
            // call_id counts only for kind "call" and is clamped to zero or more. Every other kind
            // stores 0.
            o.optLong("call_id", 0L).coerceAtLeast(0L) else 0L
        // без usage или overlay страж работать не может
        val missing = JSONArray()
        if (!NuxUsage.granted(act)) missing.put("usage")
        if (!Settings.canDrawOverlays(act)) missing.put("overlay")
        // без нужных разрешений — режим pin (закрепление экрана) вместо стража
        val mode = if (missing.length() == 0) "guard" else "pin"
        // From the use below, res.active tells whether a lock was already active before this call,
        // and res.was gives its previous kind.
        val res = NuxStore.pageLock(act, now, o.optInt("minutes", 0), mode,
            o.optString("kind"), call, if (pin != null) exitPin?.toString() else null)
        if (!res.active) pinSeen = false // новый замок — флаг сначала
        val kind = NuxStore.lockKind(act)
        // новый замок или замок звонка поверх другого замка
        val newSession = !res.active || (kind == "call" && res.was != "call")
        if (mode == "guard") NuxGuard.start(act)
        else ui {
            if (pinned()) pinSeen = true
            // закрепление снято после того, как было замечено, или замок новый — закрепить снова
            else if (newSession || pinSeen) {
                pinSeen = false
                askPin()
            }
        }
        // вывести приложение на экран, если оно в фоне
        if (newSession && !MainActivity.front()) {
            // In pin mode the same flag that unpinForSystem uses is set before the app is brought
            // forward.
            if (mode == "pin") MainActivity.repinAfterSystem = true
            NuxAlarm.open(act, "lock", NuxText.get(act, "lock_text"), wake = true)
        }
        return JSONObject().put("ok", true).put("mode", mode)
            .put("until", NuxStore.lockUntil(act))
            .put("missing", missing).put("kind", kind)
            .put("call", NuxStore.lockCall(act)).toString()
    }

    /**
     * The two-argument form takes the PIN path.
     */
    @JavascriptInterface
    fun exitLock(k: String?, pin: String?): String = exitLock(k, pin, "")

    // how: null, "" или "pin" — по PIN; "emergency" — экстренный выход из
    // self-замка; "release" — проверка снятия замка звонка;
    // "emergency_cancel" — сброс взвода экстренного выхода
    @JavascriptInterface
    fun exitLock(k: String?, pin: String?, how: String?): String {
        if (!key.ok(k)) return forbidden()
        // Handled before the lock check, so it works with or without an active lock.
        if (how == "emergency_cancel") {
            NuxStore.setEmergencyArm(act, 0L)
            return json("ok" to true, "cancelled" to true)
        }
        // With no active lock, every other how value falls through to the common clearing below,
        // which also clears leftover state and pinning.
        if (NuxStore.lockActive(act)) {
            when (how) {
                "emergency" ->
                    emergencyExit()?.let { return it }
                "release" -> {
                    if (NuxStore.lockCall(act) <= 0L)
                        return json("ok" to false, "reason" to "not_call")
                    if (!NuxStore.hasSession(act))
                        return json("ok" to false, "reason" to "no_link")
                    // проверка идёт асинхронно, замок снимется по её итогу
                    NuxInbox.verifyRelease(act)
                    // ok is false here because the lock stays on until verifyRelease decides.
                    return json("ok" to false, "reason" to "checking")
                }
                "", "pin", null -> {
                    checkPin(pin)?.let { return it }
                }
                else -> return json("ok" to false, "reason" to "bad_how")
            }
        }
        // The common exit path: clear the stored lock, let the guard resync, remove the notice,
        // then unpin on the main thread.
        NuxStore.clearLock(act)
        NuxGuard.sync(act)
        NuxAlarm.clearNotice(act)
        ui { if (pinned()) act.stopLockTask() }
        return json("ok" to true)
    }

    // экстренный выход только из self-замка: первый вызов взводит ожидание,
    // выход после его истечения расходует месячный лимит; null — выход разрешён
    private fun emergencyExit(): String? {
        if (NuxStore.lockKind(act) != "self")
            return json("ok" to false, "reason" to "not_self")
        val now = System.currentTimeMillis()
        val month = NuxRules.monthOf(now)
        val used = NuxStore.emergencyUsed(act, month)
        // Three cases follow: a negative value means not armed, a positive one is the time still
        // to wait, and zero means the exit is allowed.
        val wait = NuxRules.emergencyWait(used, NuxStore.emergencyArm(act), now)
        if (wait < 0) {
            // не взведено — взводим
            NuxStore.setEmergencyArm(act, now)
            return json("ok" to false, "reason" to "wait",
                "wait" to NuxRules.emergencyNeed(used))
        }
        if (wait > 0) return json("ok" to false, "reason" to "wait", "wait" to wait)
        // The use is counted before null is returned, so it is spent before any clearing happens.
        NuxStore.emergencySpent(act, month) // до снятия замка
        return null
    }

    /**
     * left is 3 minus used, floored at 0: used 1 gives left 2, and used 5 gives left 0.
     * armed_until is the arm time plus the required wait whenever wait is zero or more.
     */
    private fun emergency(now: Long): JSONObject {
        val used = NuxStore.emergencyUsed(act, NuxRules.monthOf(now))
        val armed = NuxStore.emergencyArm(act)
        val wait = NuxRules.emergencyWait(used, armed, now)
        return JSONObject()
            .put("used", used).put("left", (NuxRules.EMERGENCY_PER_MONTH - used).coerceAtLeast(0))
            .put("limit", NuxRules.EMERGENCY_PER_MONTH)
            .put("wait_ms", NuxRules.emergencyNeed(used))
            // 0 — экстренный выход не взведён
            .put("armed_until", if (wait >= 0) armed + NuxRules.emergencyNeed(used) else 0L)
    }

    // пустой токен снимает сессию
    @JavascriptInterface
    fun setSession(k: String?, token: String?, nick: String?, expiresAtMs: Double): String {
        if (!key.ok(k)) return forbidden()
        // Clearing also resyncs the guard and poll job, so neither keeps working from the old
        // session.
        if (token.isNullOrEmpty()) {
            NuxStore.clearSession(act)
            NuxGuard.sync(act)
            NuxPollJob.sync(act)
            return json("ok" to true, "on" to false)
        }
        // строгая проверка до записи: мусор в настройках выглядел бы живой связью
        val nickV = (nick ?: "").lowercase()
        if (!TOKEN.matches(token))
            return json("ok" to false, "reason" to "bad_token")
        if (!NICK.matches(nickV))
            return json("ok" to false, "reason" to "bad_nick")
        // при активном замке сессию другого ника не принимаем
        if (NuxInboxRules.nickBlocked(NuxStore.lockActive(act),
                NuxStore.lockKind(act), NuxStore.lockNick(act), nickV))
            return json("ok" to false, "reason" to "locked_other")
        // A non-finite expiry becomes 0 and then fails the expiry check. Finite values are
        // truncated to whole milliseconds.
        val expires = if (expiresAtMs.isFinite()) expiresAtMs.toLong() else 0L
        if (expires <= System.currentTimeMillis())
            return json("ok" to false, "reason" to "expired")
        // A false result from NuxStore.setSession is reported as keystore, and nothing is
        // resynced.
        if (!NuxStore.setSession(act, token, nickV, expires))
            return json("ok" to false, "reason" to "keystore")
        // The guard and poll job are resynced only after the session is stored, so they see the
        // new state.
        NuxGuard.sync(act)
        NuxPollJob.sync(act)
        return json("ok" to true, "on" to true, "via" to "service")
    }

    @JavascriptInterface
    fun lockState(): String = json(
        "ok" to true, "locked" to NuxStore.lockActive(act),
        "mode" to NuxStore.lockMode(act), "until" to NuxStore.lockUntil(act))

    // работает и при замке: только номера из списка экстренных
    @JavascriptInterface
    fun emergencyCall(number: String?): String {
        // Needs no page key. The number must match an entry in NuxRules.EMERGENCY exactly, and
        // ACTION_DIAL opens the dialer without placing the call.
        if (number == null || !NuxRules.EMERGENCY.contains(number))
            return json("ok" to false, "reason" to "bad_number")
        ui {
            unpinForSystem() // иначе закрепление не даст открыть набор номера
            act.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        }
        return json("ok" to true)
    }

    @JavascriptInterface
    fun pin(k: String?): String {
        // Requires the key, and pinning is requested on the main thread.
        if (!key.ok(k)) return forbidden()
        ui { askPin() }
        return json("ok" to true)
    }

    @JavascriptInterface
    fun unpin(k: String?): String {
        if (!key.ok(k)) return forbidden()
        // при активном замке закрепление не снимается
        if (NuxStore.lockActive(act)) return json("ok" to false, "reason" to "locked")
        ui { if (pinned()) act.stopLockTask() }
        return json("ok" to true)
    }

    @JavascriptInterface
    fun setLang(l: String?): String {
        // null is not in the list, so l is non-null past this check.
        if (l !in listOf("ru", "tk", "en"))
            return json("ok" to false, "reason" to "bad_lang")
        NuxStore.setLang(act, l!!)
        return json("ok" to true)
    }

    @JavascriptInterface
    fun takeEvents(): String = NuxStore.takeEvents(act)

    private companion object {
        // TOKEN allows 20 to 200 letters, digits, underscores or hyphens. NICK allows 3 to 20
        // lowercase letters, digits or underscores, checked after lowercasing in setSession.
        val TOKEN = Regex("^[A-Za-z0-9_-]{20,200}$")
        val NICK = Regex("^[a-z0-9_]{3,20}$")
    }
}
