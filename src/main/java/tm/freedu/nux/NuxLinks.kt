package tm.freedu.nux

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Разбор ссылок sms:/smsto:/tel: и сборка smsto-URI. В сеть не ходит.
 */
object NuxLinks {

    /**
     * Longer bodies are dropped, not truncated. Length is counted in UTF-16 characters.
     */
    private const val BODY_MAX = 160 // предел длины тела SMS

    // Номер: необязательный «+» и 3–15 цифр.
    private val NUMBER = Regex("^\\+?[0-9]{3,15}$")

    sealed class Link
    data class Tel(val number: String) : Link()
    data class Sms(val number: String, val body: String?) : Link()

    /** URI → Link; null при чужой схеме или неверном номере. Пустое тело или длиннее BODY_MAX
     *  отбрасывается. */
    fun parse(url: String?): Link? {
        if (url == null || url.length > 600) return null
        val colon = url.indexOf(':')
        if (colon < 0) return null
        // The scheme is matched case-insensitively, so "SMSTO:" is accepted.
        val scheme = url.substring(0, colon).lowercase()
        if (scheme != "sms" && scheme != "smsto" && scheme != "tel") return null
        var rest = url.substring(colon + 1)
        if (rest.startsWith("//")) rest = rest.removePrefix("//")
        val q = rest.indexOfAny(charArrayOf('?', '&', ';'))
        val numRaw = if (q < 0) rest else rest.substring(0, q)
        // Spaces are removed after decoding, so "+1%20555%201234" becomes "+15551234".
        val number = decode(numRaw)?.replace(" ", "") ?: return null
        if (!NUMBER.matches(number)) return null
        if (scheme == "tel") return Tel(number)
        // Параметры после номера: берётся последний body=.
        var body: String? = null
        if (q >= 0) {
            // All three separators split parameters, and a later body= overrides an earlier one.
            // An undecodable body becomes null.
            for (part in rest.substring(q + 1).split('&', '?', ';')) {
                val eq = part.indexOf('=')
                if (eq <= 0) continue
                if (part.substring(0, eq).lowercase() == "body") body = decode(part.substring(eq + 1))
            }
        }
        if (body != null && (body.isEmpty() || body.length > BODY_MAX)) body = null
        return Sms(number, body)
    }

    // URLDecoder читает «+» как пробел — здесь «+» сохраняется как есть.
    private fun decode(s: String): String? = try {
        // Escaping "+" first keeps a leading "+" in the number. Malformed percent escapes make the
        // number unreadable and reject the link.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Sms → smsto-URI; тело кодируется с %20 вместо «+». */
    fun smsToUri(l: Sms): String {
        // URLEncoder turns spaces into "+" and a literal "+" into %2B. The replace therefore only
        // changes spaces, which decode would otherwise read back as "+".
        val b = l.body?.let { "?body=" + URLEncoder.encode(it, "UTF-8").replace("+", "%20") } ?: ""
        return "smsto:${l.number}$b"
    }
}
