package tm.freedu.nux

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec

/**
 * [NuxAdminKey.Keys] backed by an ECDSA device key in the Android Keystore.
 */
class KeystoreKeys : NuxAdminKey.Keys {
    private val alias = "nux_admin_device"

    /**
     * Loads a fresh AndroidKeyStore on each call. load(null) is required before the store can be
     * used.
     */
    private fun ks(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    override fun pub(): PublicKey? = ks().getCertificate(alias)?.publicKey

    /**
     * Read without a password. Returns null if the entry is missing or not a private key.
     */
    override fun priv(): PrivateKey? = ks().getKey(alias, null) as? PrivateKey

    override fun delete() = ks().deleteEntry(alias)

    override fun create(): PublicKey {
        // Signing key on secp256r1; on API 28+ it may only be used while the device
        // is unlocked.
        val b = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        // setUnlockedDeviceRequired only exists from API 28, so older devices get the key without
        // that restriction.
        if (Build.VERSION.SDK_INT >= 28) b.setUnlockedDeviceRequired(true)
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        kpg.initialize(b.build())
        // Only the public half is returned. The private key stays in the Keystore under the alias.
        return kpg.generateKeyPair().public
    }
}
