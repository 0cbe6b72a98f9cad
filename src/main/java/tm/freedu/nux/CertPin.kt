package tm.freedu.nux

import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import java.security.MessageDigest

/**
 * Accepts an otherwise untrusted server certificate only when the hash of its
 * DER bytes matches a pinned SHA-256 value.
 */
object CertPin {

    /** Lowercase hex SHA-256 of the certificate's DER bytes. */
    fun sha256Hex(der: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(der)
            .joinToString("") { "%02x".format(it) }

    /** DER of the leaf — X509Certificate.getEncoded() on API 29+, saveState earlier. */
    private fun der(c: SslCertificate?): ByteArray? {
        if (c == null) return null
        return if (Build.VERSION.SDK_INT >= 29) {
            c.x509Certificate?.encoded
        } else {
            SslCertificate.saveState(c)?.getByteArray("x509-certificate")
        }
    }

    /** Port a URL targets, defaulting to 443. */
    private fun port(u: Uri): Int = if (u.port == -1) 443 else u.port

    /**
     * True only when the error is for an https URL on [server]'s host and port, the
     * primary error is an untrusted certificate with no expiry, not-yet-valid or
     * hostname-mismatch error, and the certificate bytes hash to [pin].
     */
    fun allow(error: SslError, server: Uri, pin: String): Boolean {
        // 64 is the length of a SHA-256 digest in hex (32 bytes).
        if (pin.length != 64) return false                  // no pin baked → refuse outright
        val errUri = Uri.parse(error.url ?: return false)
        if (errUri.scheme != "https" || errUri.host == null) return false
        if (errUri.host != server.host || port(errUri) != port(server)) return false
        // Only an untrusted-issuer error can be overridden by the pin. Every other primary error
        // is refused.
        if (error.primaryError != SslError.SSL_UNTRUSTED) return false
        if (error.hasError(SslError.SSL_EXPIRED) ||
            error.hasError(SslError.SSL_NOTYETVALID) ||
            error.hasError(SslError.SSL_IDMISMATCH)
        ) return false
        val bytes = der(error.certificate) ?: return false
        // The pin is compared as text, so it must be lowercase hex to match.
        return MessageDigest.isEqual(sha256Hex(bytes).toByteArray(Charsets.UTF_8), pin.toByteArray(Charsets.UTF_8))
    }
}
