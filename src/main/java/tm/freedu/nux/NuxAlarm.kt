package tm.freedu.nux

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// PLACEHOLDER until issue 3
class NuxAlarm : BroadcastReceiver() {
    companion object {
        fun exactAllowed(c: Context): Boolean = true
        fun canFullScreen(c: Context): Boolean = true
        fun arm(c: Context): Long? = null
        fun armPlay(c: Context) {}
        fun open(c: Context, kind: String, text: String, title: String? = null, wake: Boolean = false) {}
        fun clearNotice(c: Context) {}
    }
    override fun onReceive(c: Context, i: Intent) {}
}
