/*
 * Gives JavaScript three update calls: state, check and start. Each call checks the passed key
 * first, and only a key that passes reaches NuxUpdate. Otherwise the call gets a fixed refusal.
 */
package tm.freedu.nux

import android.app.Activity
import android.webkit.JavascriptInterface
import org.json.JSONObject

// Мост обновления в JS вкладке. Даёт ТОЛЬКО: три метода и результат.
// Каждый вызов закрыт ключом.
class NuxUpdateBridge(
    private val act: Activity,
    private val key: BridgeKey
) {
    /**
     * Built once per bridge. Every rejected call returns this same JSON: ok false, state error,
     * reason forbidden.
     */
    private val forbidden =
        JSONObject()
            .put("ok", false)
            .put("state", "error")
            .put("reason", "forbidden")
            .toString()

    @JavascriptInterface
    fun state(k: String?): String {
        if (!key.ok(k)) return forbidden
        return NuxUpdate.state(act)
    }

    @JavascriptInterface
    fun check(k: String?): String {
        if (!key.ok(k)) return forbidden
        return NuxUpdate.check(act)
    }

    @JavascriptInterface
    fun start(k: String?, auto: Boolean): String {
        if (!key.ok(k)) return forbidden
        // auto is passed through unchanged to NuxUpdate.start.
        return NuxUpdate.start(act, auto)
    }
}
