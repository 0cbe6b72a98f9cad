/*
 * Keeps one process-wide update state machine. check() fetches and validates a version record on a
 * background thread and stores it as remote. start() then downloads that APK into the cache,
 * verifies it and hands it to PackageInstaller, and installerSaid() takes the system's verdict.
 * All progress lives in the volatile fields s, why, remote, done and confirm, which state() turns
 * into JSON for callers that poll it. The run flag lets only one check or download thread exist at
 * a time, and start() does nothing until a check has filled remote.
 */
package tm.freedu.nux

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Обновление приложения: записка версии с сервера, скачивание APK с докачкой по Range,
// проверка sha256, пакета, версии и подписей, затем установка через PackageInstaller.

object NuxUpdate {

    /**
     * States in which check() and start() refuse to begin new work; "confirm" is tested separately
     * because start() handles it differently.
     */
    private val BUSY = setOf("checking", "downloading", "verifying", "installing")
    private const val VERSION_PATH = "/download/version.json"

    @Volatile private var s = "idle"                        // состояние
    @Volatile private var why = ""                          // причина последнего состояния
    private val run = AtomicBoolean(false)                  // идёт ли проверка/скачивание

    /**
     * Version record that passed validation; code is compared with BuildConfig.VERSION_CODE, and
     * sha and size drive verification and the download byte limit.
     */
    private class Remote(val version: String, val code: Long, val url: String, val sha: String, val size: Long)

    @Volatile private var remote: Remote? = null
    /**
     * Bytes of the APK on disk so far, updated while downloading so state() can report progress
     * against remote.size.
     */
    @Volatile private var done: Long = 0
    @Volatile private var confirm: Intent? = null           // системное окно подтверждения, если пришло

    // блокировка обновлений; сейчас всегда выключена
    private val locked: Boolean get() = false

    /**
     * The version is JSON null and the size is 0 until a check has stored a newer remote; the
     * context parameter is not read.
     */
    fun state(c: Context): String = JSONObject()
        .put("ok", true).put("state", s).put("reason", why)
        .put("current", BuildConfig.VERSION_NAME).put("currentCode", BuildConfig.VERSION_CODE)
        .put("version", remote?.version ?: JSONObject.NULL)
        .put("size", remote?.size ?: 0L).put("done", done)
        .put("locked", locked).toString()

    // фоновая проверка. Ошибка сети возвращает в idle, а не в error. Сеть — не на вызывающем потоке.
    fun check(c: Context): String {
        val a = c.applicationContext
        // compareAndSet comes last, so run is claimed only when every other condition passed;
        // claiming it earlier could leave it true with no thread to clear it.
        if (!locked && s !in BUSY && s != "confirm" && run.compareAndSet(false, true)) {
            s = "checking"; why = ""
            // The finally block always clears run, so a throw from fetchVersion cannot block later
            // checks or downloads.
            Thread {
                try {
                    fetchVersion()
                } catch (e: Exception) {
                    s = "idle"; why = "net"
                } finally {
                    run.set(false)
                }
            }.start()
        }
        // Returns at once, usually with "checking"; the outcome is seen by polling state() later.
        return state(a)
    }

    private fun fetchVersion() {
        val u = URL("https://updates.example$VERSION_PATH")
        val conn = (u.openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx answer counts as a non-200 response below.
            connectTimeout = 15000; readTimeout = 20000; instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (conn.responseCode != 200) { s = "idle"; why = "net"; return }
            // Reads one byte past the limit to detect an oversized body: exactly 65536 bytes
            // passes, 65537 means the body was larger.
            val body = conn.inputStream.use { it.readNBytesCompat(65537) }
            if (body.size > 65536) { s = "idle"; why = "manifest"; return }
            // неразбираемая записка считается такой же ошибкой, как и отсутствующая запись
            val pb = try { JSONObject(body.toString(Charsets.UTF_8)).optJSONObject("parent") } catch (e: Exception) { null }
            if (pb == null) { s = "idle"; why = "manifest"; return }
            val ver = pb.optString("version"); val code = pb.optLong("code")
            val url = pb.optString("url"); val sha = pb.optString("sha256"); val size = pb.optLong("size")
            if (!NuxUpdateRules.entryOk(ver, code, url, sha, size, "https://updates.example")) {
                s = "idle"; why = "manifest"; return                          // неправильная запись — не предлагаем ничего
            }
            // подпись записи проверяется до того, как её можно предлагать
            if (!NuxUpdateRules.sigOk("parent", ver, code, url, sha, size, pb.optString("sig"))) {
                s = "idle"; why = "sig"; return
            }
            if (!NuxUpdateRules.newer(code, BuildConfig.VERSION_CODE.toLong())) {
                // Clearing remote stops start() from installing a record kept from an earlier
                // check.
                remote = null; s = "latest"; why = ""; return
            }
            // remote is set before s becomes available, so a caller that sees "available" also
            // finds remote filled.
            remote = Remote(ver, code, url, sha, size)
            s = "available"; why = ""
        } finally {
            conn.disconnect()
        }
    }

    // запуск скачивания. Настройки разрешения открывает только ручной вызов, не автоматический.
    fun start(act: Activity, auto: Boolean): String {
        val c = act.applicationContext
        if (locked) return state(c)
        // While waiting on confirmation, start() only reopens the saved system dialog and never
        // starts a download.
        if (s == "confirm") confirm?.let { i -> act.runOnUiThread { try { act.startActivity(i) } catch (e: Exception) { s = "error"; why = "install" } } }
        else {
            val r = remote
            if (r != null && s !in BUSY) {
                // Without the install-unknown-apps permission the state becomes "permission"; only
                // a manual call opens the settings screen, and a failure to open it is ignored.
                if (!c.packageManager.canRequestPackageInstalls()) {
                    s = "permission"; why = ""
                    if (!auto) act.runOnUiThread {
                        try {
                            act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${c.packageName}")))
                        } catch (e: Exception) { }
                    }
                } else if (run.compareAndSet(false, true)) {
                    // done is reset before the thread starts so old progress is not shown;
                    // downloadOnce then sets it to the real resume point.
                    s = "downloading"; why = ""; done = 0
                    Thread {
                        // A Fail carries its own reason code; any other exception escaping the
                        // download, checks or install is reported as "net".
                        try { fetchApk(c, r) }
                        catch (fail: Fail) { s = "error"; why = fail.why }
                        catch (e: Exception) { s = "error"; why = "net" }
                        finally { run.set(false) }
                    }.start()
                }
            }
        }
        return state(c)
    }

    private class Fail(val why: String) : Exception(why)

    private fun fetchApk(c: Context, r: Remote) {
        val dir = File(c.cacheDir, "update").apply { mkdirs() }
        // удаляем файлы прошлых версий
        val keep = "nux-${r.code}.apk"
        /**
         * For version code 42 only nux-42.apk and nux-42.apk.part survive; files of every other
         * name in the folder are deleted.
         */
        dir.listFiles()?.forEach { if (it.name != keep && it.name != "$keep.part") it.delete() }
        val apk = File(dir, keep)
        /**
         * A complete APK that already matches the hash is reused without downloading; otherwise it
         * is deleted and rebuilt from the .part file, which may resume an earlier partial
         * download.
         */
        if (!NuxUpdateRules.shaOk(apk, r.sha)) {
            apk.delete()
            val part = File(dir, "$keep.part")
            download(r, part)
            s = "verifying"; why = ""
            if (!NuxUpdateRules.shaOk(part, r.sha)) { part.delete(); throw Fail("sha") }
            // The rename happens only after the hash matched, so the final APK file is either
            // verified or absent here.
            if (!part.renameTo(apk)) throw Fail("space")
        }
        s = "verifying"; why = ""
        checkApk(c, apk, r)
        // блокировку проверяем прямо перед установкой
        if (locked) { s = "available"; why = "locked"; return }
        s = "installing"; why = ""
        install(c, apk)
    }

    private fun download(r: Remote, part: File) {
        // IOExceptions are retried after pauses of 3, 6, 9, 12 and 15 seconds, and the sixth
        // failure becomes Fail("net"). Any Fail ends the loop at once, and a "size" Fail also
        // deletes the partial file so a later download starts from zero.
        var tries = 0                                     // не больше шести попыток
        while (true) try { downloadOnce(r, part); return }
        catch (fail: Fail) { if (fail.why == "size") part.delete(); throw fail }
        catch (e: IOException) { if (++tries >= 6) throw Fail("net"); Thread.sleep(3000L * tries) }
    }

    // одна попытка скачивания с докачкой по Range; с какого места писать, решает resumeAt.
    private fun downloadOnce(r: Remote, part: File) {
        var got = if (part.isFile) part.length() else 0L
        // A partial file longer than the declared size cannot be resumed, so it is dropped and the
        // download restarts at byte 0.
        if (got > r.size) { part.delete(); got = 0 }
        done = got
        // The file is already complete: nothing is requested, and fetchApk goes on to the hash
        // check.
        if (got == r.size) return
        val conn = (URL(r.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept-Encoding", "identity")                  // без сжатия: считаем байты файла
            if (got > 0) setRequestProperty("Range", "bytes=$got-")
        }
        try {
            val code = conn.responseCode
            // сбой или перегрузка сервера: повторим позже
            if (code >= 500 || code == 408 || code == 429) throw IOException("http $code")
            // resumeAt picks the start offset from the status and Content-Range; null ends the
            // download without retry. An offset of 0 opens the file without append, which
            // truncates the part file.
            var have = NuxUpdateRules.resumeAt(got, code, conn.getHeaderField("Content-Range")) ?: throw Fail("http")
            FileOutputStream(part, have > 0).use { o ->
                conn.inputStream.use { i ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = i.read(buf); if (n < 0) break
                        have += n
                        // Checked before writing, so the part file never grows past r.size: with
                        // size 1000, have 900 and a 200-byte read, have becomes 1100 and the
                        // download aborts with 900 bytes on disk.
                        if (have > r.size) throw Fail("size")          // отданного больше объявленного
                        o.write(buf, 0, n); done = have
                    }
                }
            }
            // A stream that ended early is an IOException, so download() retries and the next
            // attempt resumes from the new file length.
            if (part.length() != r.size) throw IOException("short")
        } finally { conn.disconnect() }
    }

    // проверяем пакет, версию и подписи APK до передачи установщику.
    private fun checkApk(c: Context, apk: File, r: Remote) {
        val pi = archive(c, apk) ?: throw Fail("apk")
        val pc = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        // Package name and version code must equal the app's own name and the record's code, so an
        // otherwise valid APK of another version is rejected.
        if (pi.packageName != c.packageName || pc != r.code) throw Fail("apk")
        // Both signer sets are SHA-256 hashes of each certificate; when own(c) returns null the
        // app's set is empty.
        if (!NuxUpdateRules.signersMatch(signers(own(c)), signers(pi))) throw Fail("sign")
    }

    // на API 28+ подписи берём через GET_SIGNING_CERTIFICATES, раньше — через GET_SIGNATURES
    private fun flags(): Int = if (Build.VERSION.SDK_INT >= 28)
        PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    private fun own(c: Context): PackageInfo? = try {
        c.packageManager.getPackageInfo(c.packageName, flags())
    } catch (e: Exception) { null }

    private fun archive(c: Context, apk: File): PackageInfo? = try {
        // если на API 28+ у архива нет signingInfo, читаем его со старым флагом
        c.packageManager.getPackageArchiveInfo(apk.path, flags())?.takeIf {
            Build.VERSION.SDK_INT < 28 || it.signingInfo != null
        } ?: @Suppress("DEPRECATION") c.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
    } catch (e: Exception) { null }

    private fun signers(p: PackageInfo?): Set<String> {
        if (p == null) return emptySet()
        // apkContentsSigners is used when signingInfo exists; otherwise the legacy signatures
        // array is read, and a missing array yields an empty set.
        val contents = if (Build.VERSION.SDK_INT >= 28 && p.signingInfo != null) p.signingInfo!!.apkContentsSigners
            else @Suppress("DEPRECATION") p.signatures
        return contents?.map { NuxUpdateRules.sha256(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    private fun install(c: Context, apk: File) {
        val inst = c.packageManager.packageInstaller
        // The session is bound to this app's package; on API 31+ it asks to update without a
        // prompt, but the system may still answer STATUS_PENDING_USER_ACTION.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(c.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= 31)
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sid = inst.createSession(params)
        try {
            inst.openSession(sid).use { s ->
                s.openWrite("nux.apk", 0, apk.length()).use { o ->
                    apk.inputStream().use { it.copyTo(o) }
                    // fsync flushes the written bytes to storage before the session is committed.
                    s.fsync(o)
                }
                // результат установки приходит широковещательным событием в NuxUpdateReceiver
                val cb = Intent(c, NuxUpdateReceiver::class.java).setPackage(c.packageName)
                // On API 31+ the intent must be mutable because the installer adds its status
                // extras to it.
                val pi = PendingIntent.getBroadcast(c, 0, cb,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0))
                // commit returns at once; s stays "installing" until installerSaid receives the
                // result.
                s.commit(pi.intentSender)
            }
        } catch (e: Exception) {
            try { inst.abandonSession(sid) } catch (e2: Exception) { }     // незавершённую сессию бросаем
            throw Fail("install")
        }
    }

    // результат установки от системы. -1 — система просит подтверждения пользователя.
    fun installerSaid(c: Context, status: Int, ask: Intent?) {
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                if (ask == null) { s = "error"; why = "install"; return }
                // NEW_TASK is added because c may not be an activity; start() reuses this intent
                // while s is "confirm".
                confirm = ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                s = "confirm"; why = ""
                try { c.startActivity(confirm) } catch (e: Exception) { /* окно можно открыть повторно через start() */ }
            }
            else -> {
                // Every final status clears the saved dialog, so start() goes back to its normal
                // path.
                confirm = null
                when (status) {
                    PackageInstaller.STATUS_SUCCESS -> { s = "latest"; why = "" }
                    // An aborted install keeps remote, so start() can run the whole download and
                    // install again.
                    PackageInstaller.STATUS_FAILURE_ABORTED -> { s = "available"; why = "cancel" }
                    PackageInstaller.STATUS_FAILURE_STORAGE -> { s = "error"; why = "space" }
                    else -> { s = "error"; why = "install" }
                }
            }
        }
    }

    private fun InputStream.readNBytesCompat(max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        // Stops at max bytes or at end of stream; each read is capped at the remaining room, so
        // the result never exceeds max even if more data follows.
        while (out.size() < max) {
            val n = read(buf, 0, minOf(8192, max - out.size()))
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

}
