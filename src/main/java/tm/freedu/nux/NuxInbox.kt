package tm.freedu.nux

import android.content.Context

// PLACEHOLDER until issue 5
object NuxInbox {
    enum class Res { OK, ERR, AUTH }
    fun pollOnce(c: Context, wait: Int, onCall: (Long) -> Unit): Res = Res.ERR
    fun verifyRelease(c: Context) {}
}
