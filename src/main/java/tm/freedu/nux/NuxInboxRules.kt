package tm.freedu.nux

import java.time.Instant
import org.json.JSONObject

/**
 * Чистые правила канала событий режима, без android.* — крайние случаи (порча ответа бэка,
 * рассинхрон курсора) проверяются на JVM.
 */
object NuxInboxRules {

    /**
     * Bodies longer than 262,144 characters are rejected before any JSON parsing, both here and in
     * schedule.
     */
    const val BODY_MAX = 262_144
    const val HEAD_PROBE = 9_007_199_254_740_991L

    /** Минимальная пауза между шагами цикла. */
    const val MIN_CYCLE_MS = 2_000L

    const val WAIT_S = 25

    /** Срок действия call после at. */
    const val CALL_TTL_MS = 900_000L

    /** Потолок длины окна call: 3 ч. */
    const val CALL_MAX_MS = 10_800_000L

    /** Активный лок call блокирует чужой ник; при пустом lockNick блокировки нет. */
    fun nickBlocked(lockActive: Boolean, lockKind: String, lockNick: String, nick: String): Boolean =
        lockActive && lockKind == "call" && lockNick.isNotEmpty() && lockNick != nick

    /** Снимает ли release активный лок call: не для чужого ника и не для более старого call. */
    fun releaseClears(
        r: Release,
        lockActive: Boolean,
        lockKind: String,
        lockCall: Long,
        lockNick: String,
        nick: String,
    ): Boolean {
        if (!lockActive || lockKind != "call") return false
        if (nickBlocked(lockActive, lockKind, lockNick, nick)) return false
        // A release with no call_id, or a lock with no known call (lockCall ≤ 0), clears the lock.
        // Otherwise only the same or a newer call clears it, so a release for call 5 leaves a lock
        // for call 7.
        return r.callId == null || lockCall <= 0 || r.callId >= lockCall
    }

    // --- Парсинг (неизвестные события и поля игнорируются) ---

    /** Тело ответа inbox → страница (события, серверное now в мс, head, активный call); null при порче. */
    fun parse(body: String?): Page? {
        if (body == null || body.length > BODY_MAX) return null
        val j = try {
            JSONObject(body)
        } catch (e: Exception) {
            return null
        }
        // A missing or unparsable now, a missing items array, or a negative head rejects the whole
        // page. An absent head defaults to -1 and is rejected; head 0 passes.
        val now = isoMs(j.optString("now", "")) ?: return null
        val head = j.optLong("head", -1)
        val items = j.optJSONArray("items") ?: return null
        if (head < 0) return null
        val list = mutableListOf<Item>()
        for (i in 0 until items.length()) {
            // Entries that are not objects, and ids ≤ 0 (including a missing id), are skipped
            // without failing the page.
            val o = items.optJSONObject(i) ?: continue
            val id = o.optLong("id", 0)
            if (id <= 0) continue
            val type = o.optString("type", "")
            // Without data, a call becomes Other, and a release gets a null callId and empty
            // strings.
            val d = o.optJSONObject("data") ?: JSONObject()
            list += when (type) {
                "call" -> {
                    val callId = d.optLong("call_id", 0)
                    val at = isoMs(o.optString("at", ""))
                    val exp = isoMs(d.optString("exp", ""))
                    val end = isoMs(d.optString("end", ""))
                    // An incomplete call stays as Other with type "call", so its id still counts
                    // toward the cursor.
                    if (callId <= 0 || at == null || exp == null || end == null) {
                        Other(id, type)
                    } else {
                        Call(id, callId, d.optString("from", ""), at, exp, end)
                    }
                }
                "release" -> Release(
                    id,
                    d.optLong("call_id", 0).takeIf { it > 0 },
                    d.optString("by", ""),
                    d.optString("kind", ""),
                )
                else -> Other(id, type)
            }
        }
        list.sortBy { it.id } // события по возрастанию id
        return Page(list, now, head, lastCall(j.optJSONObject("call")))
    }

    /** Активный call из ответа; без at берётся exp − CALL_TTL_MS. null при неполных полях. */
    private fun lastCall(d: JSONObject?): Call? {
        if (d == null) return null
        val id = d.optLong("id", 0)
        val exp = isoMs(d.optString("exp", ""))
        val end = isoMs(d.optString("end", ""))
        if (id <= 0 || exp == null || end == null) return null
        // The page-level call has item id 0. Without at, exp 1,000,000 gives at 100,000.
        return Call(0, id, d.optString("from", ""), isoMs(d.optString("at", "")) ?: (exp - CALL_TTL_MS), exp, end)
    }

    /** ISO-8601 → epoch ms; null при пустой или неразборчивой строке. */
    fun isoMs(s: String?): Long? = if (s.isNullOrEmpty()) null else try {
        Instant.parse(s).toEpochMilli()
    } catch (e: Exception) {
        null
    }

    // --- Курсор ---

    /** call страницы — только если курсор не задан или ушёл дальше head. */
    fun headCall(cur: Long, p: Page): Call? =
        if (p.head < cur || cur < 0) p.call else null

    /** Следующий курсор: при рассинхроне (cur < 0 или cur > head) — head, иначе max(cur, наибольший id). */
    fun nextCursor(cur: Long, p: Page): Long =
        if (cur < 0 || p.head < cur) p.head else maxOf(cur, p.items.maxOfOrNull { it.id } ?: cur)

    /** Есть ли на странице событие schedule (только при согласованном курсоре). */
    fun hasSchedule(cur: Long, p: Page): Boolean =
        p.head >= cur && cur >= 0 && p.items.any { it is Other && it.type == "schedule" }

    // --- Решение по call ---

    sealed class Decision
    object Ignore : Decision()
    class Lock(val callId: Long, val untilServerMs: Long) : Decision()
    class Expired(val callId: Long) : Decision()

    /** Просрочен → Expired; окно (end, не дальше at + CALL_MAX_MS) уже закончилось → Ignore;
     *  иначе Lock до конца окна. */
    fun decideCall(c: Call, serverNow: Long): Decision {
        // Expiry uses the earlier of exp and at + 15 min. With at 0 and exp 1,200,000, the call
        // expires after 900,000.
        if (serverNow > minOf(c.expMs, c.atMs + CALL_TTL_MS)) return Expired(c.callId)
        // With at 0 and end 20,000,000, the lock lasts until 10,800,000.
        val until = minOf(c.endMs, c.atMs + CALL_MAX_MS)
        if (until <= serverNow) return Ignore
        return Lock(c.callId, until)
    }

    /** Вид лока страницы и признак нового call. */
    class PageLock(val kind: String, val newCall: Boolean)

    /**
     * The order of cases matters. An existing call lock is never replaced, and a new call with a
     * positive id overrides any other lock. self with pin becomes parent. A nonempty lock is kept.
     * Otherwise self is given only without pin, and everything else is parent.
     */
    fun pageLock(was: String, kind: String, callId: Long, pin: Boolean): PageLock = when {
        was == "call" -> PageLock("call", newCall = false)
        kind == "call" && callId > 0 -> PageLock("call", newCall = true)
        was == "self" && pin -> PageLock("parent", newCall = false)
        was.isNotEmpty() -> PageLock(was, newCall = false)
        kind == "self" && !pin -> PageLock("self", newCall = false)
        else -> PageLock("parent", newCall = false)
    }

    /** Вернуться к базовому локу: он задан, это не call и он ещё не истёк. */
    fun baseBack(baseKind: String, baseUntil: Long, now: Long): Boolean =
        baseKind.isNotEmpty() && baseKind != "call" && baseUntil > now

    /** Серверное время → локальное по сдвигу относительно серверного now. */
    fun toLocal(serverMs: Long, serverNow: Long, localNow: Long): Long =
        localNow + (serverMs - serverNow)

    /** Остаток лока: по монотонным часам при mono, иначе по настенным. */
    fun lockLeft(untilMs: Long, nowMs: Long, mono: Boolean, monoEnd: Long, elapsed: Long): Long =
        if (mono) monoEnd - elapsed else untilMs - nowMs

    /** Экспоненциальная пауза после сбоев: 2с, 4с, … до 60с; 0 без сбоев. */
    fun pauseMs(fails: Int): Long =
        if (fails <= 0) 0L else minOf(60_000L, MIN_CYCLE_MS shl minOf(fails - 1, 5))

    /** Окно call закончилось по серверному времени; endServerMs ≤ 0 — окна нет. */
    fun callOver(endServerMs: Long, serverNow: Long): Boolean =
        endServerMs > 0 && serverNow > endServerMs

    sealed class Item(val id: Long)
    class Call(id: Long, val callId: Long, val from: String, val atMs: Long, val expMs: Long, val endMs: Long) : Item(id)
    /** callId — необязательный id снимаемого call. */
    class Release(id: Long, val callId: Long?, val by: String, val kind: String) : Item(id)
    /** Любое другое событие; type — его тип как есть. */
    class Other(id: Long, val type: String) : Item(id)

    class Page(val items: List<Item>, val nowMs: Long, val head: Long, val call: Call? = null)

    /** Расписание: slots как JSON-строка, playAfter и exit_pin. */
    class Sched(val slots: String, val playAfter: Int, val exitPin: JSONObject?)

    /** Конфиг расписания: playAfter = наименьший after_min включённых правил в [15, 300], 0 если нет;
     *  null при порче тела или без slots. */
    fun schedule(body: String?): Sched? {
        if (body == null || body.length > BODY_MAX) return null
        val cfg = try {
            JSONObject(body)
        } catch (e: Exception) {
            return null
        }
        val slots = cfg.optJSONArray("slots") ?: return null
        var play = 0
        cfg.optJSONArray("rules")?.let { rules ->
            for (i in 0 until rules.length()) {
                val ru = rules.optJSONObject(i) ?: continue
                if (!ru.optBoolean("on", true)) continue
                val aft = ru.optInt("after_min", 0)
                // Rules without "on" count as enabled. Values outside 15..300 are ignored, so 10,
                // 45 and 30 give 30.
                if (aft in 15..300 && (play == 0 || aft < play)) play = aft
            }
        }
        return Sched(slots.toString(), play, cfg.optJSONObject("exit_pin"))
    }
}
