package tm.freedu.nux

import java.security.PrivateKey
import java.security.PublicKey

object NuxAdminKey {
    /** The device key: read, create and delete its two halves. */
    interface Keys {
        fun pub(): PublicKey?
        fun priv(): PrivateKey?
        fun delete()
        fun create(): PublicKey
    }
}
