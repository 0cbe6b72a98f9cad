/*
 * Wraps the platform text-to-speech engine, limits it to English voices, and passes each
 * utterance's progress to the emit callback as a string event. The engine starts asynchronously:
 * onInit installs the listener and picks an English locale. Until then, ok and speak report
 * failure, and after shutdown they do so permanently.
 */
package tm.freedu.nux

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Обёртка Android TTS с английским голосом.
 * События прогресса передаются в emit(id, событие): "start"/"done"/"error"/"stop".
 */
class NuxTts(ctx: Context, private val emit: (String, String) -> Unit) : TextToSpeech.OnInitListener {
    private val tts = TextToSpeech(ctx.applicationContext, this)
    @Volatile private var ready = false
    @Volatile private var english: Locale? = null
    /**
     * Remembers the last locale applied to the engine so speak calls setLanguage only when the
     * locale changes.
     */
    private var cur: Locale? = null

    private fun has(l: Locale) = tts.isLanguageAvailable(l) >= TextToSpeech.LANG_AVAILABLE

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = emit(id, "start")
            override fun onDone(id: String) = emit(id, "done")
            @Deprecated("API < 21") override fun onError(id: String) = emit(id, "error")
            override fun onError(id: String, code: Int) = emit(id, "error")
            override fun onStop(id: String, interrupted: Boolean) = emit(id, "stop")
        })
        // Предпочесть UK→US→ENGLISH; если английского нет — null (no-op).
        english = listOf(Locale.UK, Locale.US, Locale.ENGLISH).firstOrNull { has(it) }
        ready = true
    }

    fun ok(): Boolean = ready && english != null

    /** Произносит текст по-английски; английская локаль из lang берётся, если доступна. Возвращает false, если не вышло. */
    @Synchronized
    fun speak(id: String, text: String, lang: String, rate: Float, pitch: Float): Boolean {
        val eng = english ?: return false
        if (!ready) return false
        val want = Locale.forLanguageTag(lang)
        // A tag like "en-AU" is used only if it is English and available. A tag such as "tk", or
        // an unavailable one, falls back to the locale chosen in onInit.
        val loc = if (want.language == "en" && has(want)) want else eng
        if (loc != cur) { tts.language = loc; cur = loc }
        // Values are clamped: a rate of 3.0 becomes 2.0, and a pitch of 0.1 becomes 0.5.
        tts.setSpeechRate(rate.coerceIn(0.3f, 2.0f))
        tts.setPitch(pitch.coerceIn(0.5f, 2.0f))
        val clipped = text.take(TextToSpeech.getMaxSpeechInputLength())
        // QUEUE_FLUSH drops any utterance that is still playing or queued before this one starts.
        return tts.speak(clipped, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS
    }

    fun stop() { if (ready) tts.stop() }
    fun shutdown() { ready = false; tts.shutdown() }
}
