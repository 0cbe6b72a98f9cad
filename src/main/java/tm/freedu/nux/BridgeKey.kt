package tm.freedu.nux

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference

/**
 * Random key guarding the bridge. [rearm] mints a fresh value, the host can read it
 * exactly once ([take]), and [ok] accepts only that value.
 */
class BridgeKey {
    /**
     * Stays empty until the first rearm, and ok() refuses everything while it is empty.
     */
    @Volatile private var current = ""
    private val unsent = AtomicReference<String?>(null)
    private val rnd = SecureRandom()

    /** Mint a fresh key for a new page and stage it for [take]. */
    fun rearm() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters without padding.
        val b = ByteArray(24)
        rnd.nextBytes(b)
        current = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        // Rearming replaces any key that was never taken.
        unsent.set(current)
    }

    /** Hand out the pending key once, then forget it. */
    fun take(): String? = unsent.getAndSet(null)

    /** True only when [k] is the current key (constant-time comparison). */
    fun ok(k: String?): Boolean {
        val c = current
        if (c.isEmpty() || k == null) return false
        return MessageDigest.isEqual(c.toByteArray(), k.toByteArray())
    }
}
