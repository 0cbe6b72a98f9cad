/*
 * STAND-IN, not product code: the Android Keystore, which Robolectric lacks. A JCA provider named
 * "AndroidKeyStore" with a KeyStore, an AES KeyGenerator and an EC KeyPairGenerator that take
 * KeyGenParameterSpec, keeping keys in memory (no hardware, nothing survives the process). Runs and
 * tests call install() before the app touches the Keystore.
 */
package tm.freedu.nux.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Aes::class.java.name)
        put("KeyPairGenerator.EC", Ec::class.java.name)
    }

    companion object {
        private class Entry(val key: Key, val cert: Certificate?)
        private val keys = ConcurrentHashMap<String, Entry>()

        /** Registers the provider in this class loader's JVM view (again, if it was there). */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }
    }

    /** Carries only the public key, as getCertificate(alias).publicKey needs. */
    class KeyCert(private val pub: PublicKey) : Certificate("X.509") {
        /**
         * Returns the public key's encoding rather than a DER certificate, and both verify methods
         * throw. This is unlike the self-signed X.509 certificate the Android Keystore gives for a
         * key pair.
         */
        override fun getEncoded(): ByteArray = pub.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "KeyCert(${pub.algorithm})"
        override fun getPublicKey(): PublicKey = pub
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            keys[alias]?.cert?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.cert
        /**
         * Reports the current time for any stored alias, unlike the Android Keystore, which gives
         * the date the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            keys.entries.firstOrNull { it.value.cert == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Aes : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var rnd = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
            if (random != null) rnd = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val b = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also { rnd.nextBytes(it) }
            // The key keeps readable raw bytes and the spec's purposes and block modes are
            // ignored. This is unlike Android Keystore keys, whose getEncoded gives null and whose
            // authorizations are enforced.
            val k = SecretKeySpec(b, "AES")
            keys[s.keystoreAlias] = Entry(k, null)
            return k
        }
    }

    class Ec : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
        }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialised")
            val g = KeyPairGenerator.getInstance("EC", org.bouncycastle.jce.provider.BouncyCastleProvider())
            g.initialize(s.algorithmParameterSpec ?: java.security.spec.ECGenParameterSpec("secp256r1"))
            val kp = g.generateKeyPair()
            keys[s.keystoreAlias] = Entry(kp.private as PrivateKey, KeyCert(kp.public))
            return kp
        }
    }
}
