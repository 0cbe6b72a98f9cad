package tm.freedu.nux

import org.bouncycastle.math.ec.rfc8032.Ed25519

// Проверка подписи Ed25519 (RFC 8032) через BouncyCastle.
object NuxEd25519 {
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        if (pub.size != Ed25519.PUBLIC_KEY_SIZE || sig.size != Ed25519.SIGNATURE_SIZE) return false
        return try {
            Ed25519.verify(sig, 0, pub, 0, msg, 0, msg.size)
        } catch (_: Exception) { false }
    }
}
