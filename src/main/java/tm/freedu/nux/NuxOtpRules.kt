/*
 * Returns the first stand-alone run of 4–8 digits in text up to 2000 characters.
 */
package tm.freedu.nux

object NuxOtpRules {

    private val CODE = Regex("""(?<![0-9])[0-9]{4,8}(?![0-9])""")

    fun code(text: String?): String? {
        if (text == null || text.length > 2000) return null
        return CODE.find(text)?.value
    }
}
