package tm.freedu.nux

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * The device administrator receiver. Logs enable, disable-request and disable events.
 */
class NuxAdmin : DeviceAdminReceiver() {
    companion object {
        /**
         * Identifies this receiver to DevicePolicyManager.
         */
        fun component(c: Context) = ComponentName(c, NuxAdmin::class.java)

        /** True once this device admin component is enabled. */
        fun active(c: Context): Boolean =
            c.getSystemService(DevicePolicyManager::class.java)
                ?.isAdminActive(component(c)) == true
    }

    override fun onEnabled(c: Context, i: Intent) {
        NuxStore.event(c, JSONObject().put("type", "admin_on"))
    }

    override fun onDisableRequested(c: Context, i: Intent): CharSequence? {
        // Log the request unless the app itself flagged the release; either way,
        // return the warning.
        if (!NuxStore.adminRelease(c)) {
            NuxStore.event(c, JSONObject().put("type", "admin_disable_requested"))
        }
        // The returned text is shown to the user when they confirm disabling the admin.
        return NuxText.get(c, "admin_warn")
    }

    override fun onDisabled(c: Context, i: Intent) {
        // A release flagged by the app counts as "app", anything else as "user";
        // the flag is cleared either way.
        val by = if (NuxStore.adminRelease(c)) "app" else "user"
        // The flag is cleared before logging, so a later disable by the user is not attributed to
        // the app.
        NuxStore.setAdminRelease(c, false)
        NuxStore.event(c, JSONObject().put("type", "admin_off").put("by", by))
    }
}
