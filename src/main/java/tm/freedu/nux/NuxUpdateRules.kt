package tm.freedu.nux

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Base64

// Правила обновления. Без сети, чтобы их можно было проверить
// без устройства.
object NuxUpdateRules {

    // Открытый ключ Ed25519 для проверки подписи обновления.
    const val UPDATE_PUB_HEX =
        "77cc220147d2fb44efdb7a0957b80cce27b694271a7f450ccb6b1e188eb67c5e"

    // Наибольший допустимый размер установщика.
    const val MAX_SIZE = 300L * 1024 * 1024

    /**
     * 86 Base64 characters plus "==" decode to exactly 64 bytes, the Ed25519 signature length.
     */
    private val SIG = Regex("^[A-Za-z0-9+/]{86}==$")
    private val SHA = Regex("^[0-9a-f]{64}$")
    private val VER = Regex("^\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}$")
    private val FILE = Regex("^/download/[A-Za-z0-9._-]{1,80}$")
    private val RANGE = Regex("^bytes (\\d+)-(\\d+)/(\\d+|\\*)$")

    // Ссылка на установщик принимается только та, что ведёт на сервер
    // обновлений же, по https, без входа в адрес, с тем же портом,
    // без query и fragment, и кончается на .apk.
    fun urlOk(url: String?, server: String, ext: String = ".apk"): Boolean {
        // Anything over 300 characters is rejected before parsing.
        if (url == null || url.length > 300) return false
        val u = try { URI(url) } catch (e: Exception) { return false }
        val base = try { URI(server) } catch (e: Exception) { return false }
        val path = u.rawPath ?: return false
        if (u.scheme != "https" || base.scheme != "https") return false
        if (u.host == null || !u.host.equals(base.host, ignoreCase = true)) return false
        if (u.port != base.port) return false
        if (u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null) return false
        // FILE admits dots, so ".." is refused separately.
        if (!FILE.matches(path) || path.contains("..")) return false
        if (!path.endsWith(ext)) return false
        return true
    }

    // Проверка полей самой записи. Проверка подписи делается отдельно
    // по этим же полям.
    fun entryOk(
        version: String?, code: Long, url: String?, sha: String?,
        size: Long, server: String
    ): Boolean {
        if (version == null || !VER.matches(version)) return false
        // Accepts 1 to 2100000000 inclusive.
        if (code < 1 || code > 2_100_000_000L) return false
        if (!urlOk(url, server)) return false
        if (sha == null || !SHA.matches(sha)) return false
        // Accepts 1 byte up to MAX_SIZE inclusive, that is 314572800 bytes.
        if (size < 1 || size > MAX_SIZE) return false
        return true
    }

    // То, что именно подписано. Поля идут в фиксированном порядке и
    // разделены переводом строки. Поэтому ни одно поле нельзя сменить
    // и выдать это за другое.
    fun canon(kind: String, version: String, code: Long, url: String,
              sha: String, size: Long): String =
        listOf("nux-update/1", kind, version, code.toString(), url, sha, size.toString())
            .joinToString("\n")

    /**
     * The signature covers canon() of these exact fields, so each must be passed exactly as it
     * came in the entry.
     */
    fun sigOk(
        kind: String, version: String, code: Long, url: String,
        sha: String, size: Long, sig: String?,
        pubHex: String = UPDATE_PUB_HEX
    ): Boolean {
        if (sig == null || !SIG.matches(sig)) return false
        val pub = try {
            // A non-hex pair throws, and the check fails rather than crashing.
            pubHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        } catch (e: Exception) { return false }
        val raw = try { Base64.getDecoder().decode(sig) } catch (e: Exception) { return false }
        return NuxEd25519.verify(pub, canon(kind, version, code, url, sha, size).toByteArray(), raw)
    }

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun sha256(b: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(b))

    // Контрольная сумма считается по самому файлу.
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    fun shaOk(f: File, want: String): Boolean =
        f.isFile && SHA.matches(want) && sha256(f) == want

    // Продолжение только с того места, про которое сервер
    // сказал в Content-Range.
    fun resumeAt(have: Long, status: Int, contentRange: String?): Long? {
        // 200 means the whole body is coming, so writing restarts at byte 0.
        if (status == 200) return 0
        if (status != 206 || contentRange == null) return null
        val m = RANGE.find(contentRange.trim()) ?: return null
        val from = m.groupValues[1].toLongOrNull() ?: return null
        // Only the start is checked. With have = 1000, "bytes 1000-1999/5000" gives 1000, and
        // "bytes 0-999/5000" gives null.
        return if (from == have) have else null
    }

    // Новый сборник подписей должен точно совпасть со старым. Любая
    // разница означает, что обновлять нельзя.
    fun signersMatch(installed: Set<String>, apk: Set<String>): Boolean =
        installed.isNotEmpty() && installed == apk

    // Принимаем только строго более новую версию.
    fun newer(remote: Long, current: Long): Boolean = remote > current
}
