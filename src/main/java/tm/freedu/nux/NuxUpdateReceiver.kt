/*
 * Receives what the package installer reports for the update session, and hands the status and any
 * confirmation intent to NuxUpdate.installerSaid.
 */
package tm.freedu.nux

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

// Сюда приходит то, что установщик пишет в наш сеанс.
class NuxUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // A missing status reads as STATUS_FAILURE, so an intent without one counts as failed.
        val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)
        // On API 33 and up the typed getter is used. Older versions use the deprecated untyped
        // one.
        val confirm: Intent? =
            if (Build.VERSION.SDK_INT >= 33)
                i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else @Suppress("DEPRECATION")
                i.getParcelableExtra(Intent.EXTRA_INTENT)
        NuxUpdate.installerSaid(c, status, confirm)
    }
}
