package tm.freedu.nux

import android.content.Context
import android.provider.Settings
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Канал событий родителя: один опрос inbox после курсора (long-poll), решения — NuxInboxRules,
 * состояние — NuxStore. Токен сессии идёт заголовком Authorization: Bearer.
 */
object NuxInbox {
    enum class Res { OK, ERR, AUTH }

    private class Got(val code: Int, val body: String?)

    /** One inbox page after the cursor; onCall gets the id of a call that locked the device. */
    fun pollOnce(c: Context, wait: Int, onCall: (Long) -> Unit): Res {
        if (!NuxStore.hasSession(c)) return Res.OK // нет сессии — нечего делать
        val s = session(c) ?: return Res.AUTH
        val cur = NuxStore.inboxAfter(c)
        val got = get("/api/inbox?after=$cur&wait=$wait", s.token, wait) ?: return Res.ERR
        if (got.code == 401) return drop(c, "auth")
        val p = NuxInboxRules.parse(got.body) ?: return Res.ERR
        val local = System.currentTimeMillis()
        NuxStore.syncCallClock(c, p.nowMs, local)
        // Активный call страницы (при рассинхроне курсора) идёт первым: у него id 0.
        for (i in listOfNotNull(NuxInboxRules.headCall(cur, p)) + p.items) when (i) {
            is NuxInboxRules.Call -> call(c, i, p.nowMs, local, s.nick, onCall)
            is NuxInboxRules.Release -> if (NuxInboxRules.releaseClears(i, NuxStore.lockActive(c),
                    NuxStore.lockKind(c), NuxStore.lockCall(c), NuxStore.lockNick(c), s.nick)) end(c, "release")
            is NuxInboxRules.Other -> {}
        }
        if (NuxStore.lockKind(c) == "call" && NuxInboxRules.callOver(NuxStore.lockEndSrv(c), p.nowMs)) end(c, "over")
        var res = Res.OK
        if (NuxInboxRules.hasSchedule(cur, p) || NuxStore.schedPending(c)) {
            res = schedule(c, s.token)
            if (res == Res.AUTH) return res
        }
        NuxStore.setInboxAfter(c, NuxInboxRules.nextCursor(cur, p))
        return res
    }

    /** Off the main thread: asks the server for its head only and ends the call lock it no longer holds. */
    fun verifyRelease(c: Context) {
        val a = c.applicationContext
        Thread {
            val r = try { release(a) } catch (_: Exception) { "net" }
            NuxStore.event(a, JSONObject().put("type", "release_check").put("result", r))
        }.apply { isDaemon = true; name = "nux-release" }.start()
    }

    private fun release(c: Context): String {
        val s = session(c) ?: return "auth"
        val got = get("/api/inbox?after=${NuxInboxRules.HEAD_PROBE}&wait=0", s.token, 0) ?: return "net"
        if (got.code == 401) { drop(c, "auth"); return "auth" }
        val p = NuxInboxRules.parse(got.body) ?: return "net"
        if (NuxInboxRules.headCall(NuxInboxRules.HEAD_PROBE, p)?.callId == NuxStore.lockCall(c)) return "held"
        if (NuxStore.lockActive(c) && NuxStore.lockKind(c) == "call") end(c, "release")
        return "released"
    }

    private fun call(c: Context, k: NuxInboxRules.Call, srvNow: Long, local: Long, nick: String, onCall: (Long) -> Unit) {
        when (val d = NuxInboxRules.decideCall(k, srvNow)) {
            is NuxInboxRules.Lock -> {
                // режим как у lock(): страж при usage и overlay, иначе закрепление экрана
                val mode = if (NuxUsage.granted(c) && Settings.canDrawOverlays(c)) "guard" else "pin"
                NuxStore.setCallLock(c, NuxInboxRules.toLocal(d.untilServerMs, srvNow, local), mode,
                    d.callId, nick, d.untilServerMs, local)
                NuxStore.event(c, JSONObject().put("type", "call").put("call", d.callId).put("from", k.from))
                NuxGuard.sync(c)
                onCall(d.callId)
            }
            is NuxInboxRules.Expired ->
                NuxStore.event(c, JSONObject().put("type", "call_expired").put("call", d.callId))
            NuxInboxRules.Ignore -> {}
        }
    }

    // Конец звонка: возвращается замок, бывший до него, или всё снимается.
    private fun end(c: Context, why: String) {
        val back = NuxStore.endCall(c)
        NuxGuard.sync(c)
        NuxAlarm.clearNotice(c)
        NuxStore.event(c, JSONObject().put("type", "call_end").put("why", why).put("restored", back))
    }

    private fun schedule(c: Context, token: String): Res {
        val got = get("/api/schedule", token, 0)
        if (got?.code == 401) return drop(c, "auth")
        val sc = NuxInboxRules.schedule(got?.body)
        if (sc == null) {
            NuxStore.setSchedPending(c, true) // повторим при следующем опросе
            return Res.ERR
        }
        val slots = NuxStore.parseSlots(sc.slots)
        NuxStore.saveSlots(c, NuxStore.slotsJson(slots))
        NuxStore.setPlayAfter(c, sc.playAfter)
        sc.exitPin?.let {
            if (NuxRules.pinVerifier(it.optString("alg"), it.optInt("iter", 0),
                    it.optString("salt"), it.optString("hash")) != null) NuxStore.setLockPin(c, it.toString())
        }
        NuxStore.setSchedPending(c, false)
        NuxAlarm.arm(c)
        NuxAlarm.armPlay(c)
        NuxStore.event(c, JSONObject().put("type", "schedule").put("slots", slots.size)
            .put("after_min", sc.playAfter))
        return Res.OK
    }

    // Сессия, если токен открывается и срок не вышел; иначе она снимается.
    private fun session(c: Context): NuxStore.Session? {
        val (st, s) = NuxStore.sessionRes(c)
        val why = when {
            st != NuxSecret.St.OK -> "token"
            s == null -> return null
            s.expires <= System.currentTimeMillis() -> "expired"
            else -> return s
        }
        drop(c, why)
        return null
    }

    private fun drop(c: Context, why: String): Res {
        NuxStore.clearSession(c)
        NuxStore.event(c, JSONObject().put("type", "link_off").put("why", why))
        NuxGuard.sync(c)
        NuxPollJob.sync(c)
        return Res.AUTH
    }

    private fun get(path: String, token: String, wait: Int): Got? = try {
        val conn = URL(BuildConfig.SERVER + path).openConnection() as HttpsURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = (wait + 15) * 1000
        conn.instanceFollowRedirects = false
        conn.useCaches = false
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        try {
            val code = conn.responseCode
            Got(code, if (code == 200) conn.inputStream.reader(Charsets.UTF_8).use { r ->
                // не больше BODY_MAX + 1 знаков: parse отвергает длинное тело
                val sb = StringBuilder()
                val buf = CharArray(8192)
                while (sb.length <= NuxInboxRules.BODY_MAX) {
                    val n = r.read(buf)
                    if (n < 0) break
                    sb.append(buf, 0, n)
                }
                sb.toString()
            } else null)
        } finally {
            conn.disconnect()
        }
    } catch (_: IOException) {
        null
    }
}
