/*
 * Looks up short user-facing strings by key and returns the one in the language read from NuxStore
 * for the given context. Each key maps to a three-element array ordered Russian, Turkmen, English.
 * The column is chosen again on every call, so a language change applies to the next get.
 */
package tm.freedu.nux

import android.content.Context

/**
 * Тексты для оверлеев и уведомлений на трёх языках (ru, tk, en).
 * Язык берём из NuxStore.lang.
 */
object NuxText {
    /**
     * Every array must keep the ru, tk, en order and have exactly three entries, because get reads
     * index 0, 1 or 2 directly and a shorter array would throw for the missing index.
     */
    private val L = mapOf(
        "study_channel" to arrayOf("Время учёбы", "Okuw wagty", "Study time"),
        "study_title" to arrayOf("Время учёбы", "Okuw wagty", "Study time"),
        "study_text" to arrayOf("Открой Nux — пора заниматься", "Nux-y aç — okamaly wagt geldi", "Open Nux — it’s time to study"),
        "play_text" to arrayOf("Наигрался — теперь немного поучись", "Oýnadyň — indi biraz oka", "Enough games — time to study a little"),
        "lock_channel" to arrayOf("Занятие", "Sapak", "Lesson"),
        "lock_title" to arrayOf("Идёт занятие", "Sapak dowam edýär", "Lesson in progress"),
        "lock_text" to arrayOf("Другие приложения откроются после занятия", "Beýleki programmalar sapakdan soň açylar", "Other apps will open after the lesson"),
        "link_channel" to arrayOf("Связь с родителем", "Ene-ata bilen aragatnaşyk", "Parent connection"),
        "link_title" to arrayOf("Nux на связи с родителем", "Nux ene-ata bilen aragatnaşykda", "Nux is connected to your parent"),
        "link_text" to arrayOf("Родитель может позвать тебя на урок", "Ene-ataň seni sapaga çagyryp biler", "Your parent can call you to a lesson"),
        "call_title" to arrayOf("Родитель зовёт заниматься", "Ene-ataň seni okamaga çagyrýar", "Your parent is calling you to study"),
        "call_text" to arrayOf("Открой Nux — урок начинается", "Nux-y aç — sapak başlaýar", "Open Nux — your lesson is starting"),
        "over_title" to arrayOf("Сначала урок", "Ilki sapak", "Lesson first"),
        "over_text" to arrayOf("Пока идёт занятие, другие приложения закрыты. Звонок и будильник работают.", "Sapak gutarýança beýleki programmalar ýapyk. Jaň we oýandyryjy işleýär.", "Other apps are closed until the lesson is over. Calls and alarms still work."),
        "over_back" to arrayOf("Вернуться в Nux", "Nux-a gaýt", "Back to Nux"),
        "admin_explain" to arrayOf(
            "Защита от удаления: чтобы удалить Nux, сначала нужно отключить защиту — родитель об этом узнает.",
            "Pozmakdan gorag: Nux-y pozmak üçin ilki goragy öçürmeli — ene-ata bu barada habar alar.",
            "Uninstall protection: to remove Nux, protection must be turned off first — the parent will be notified."),
        "admin_warn" to arrayOf(
            "Защиту от удаления включил родитель. Если отключить её, родитель получит сообщение.",
            "Pozmakdan goragy ene-ataň goýdy. Ony öçürseň, ene-ataňa habar barar.",
            "A parent turned on uninstall protection. If you turn it off, your parent will be notified."),
    )

    fun get(c: Context, key: String): String {
        // Any value other than "tk" or "en", including an unknown code, falls back to index 0, the
        // Russian column. For example, "en" gives 2, so "call_title" resolves to "Your parent is
        // calling you to study".
        val i = when (NuxStore.lang(c)) { "tk" -> 1; "en" -> 2; else -> 0 }
        // An unknown key returns the key itself rather than null. A missing entry such as "foo"
        // shows the raw key on screen instead of failing.
        return L[key]?.get(i) ?: key
    }
}
