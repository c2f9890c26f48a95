// Stand-in for the device's AndroidKeyStore JCA provider, which Robolectric lacks: a KeyStore and an
// AES KeyGenerator that keep real AES keys by alias for the life of the process. Whoever hosts the
// app installs it (Security.addProvider), as a device's platform does; the app's own code still does
// the AES-GCM encryption with these keys.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "AES keys kept by alias in this process") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
      keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    /**
     * AndroidKeyStore returns the stored key here. This stub throws instead, so only getEntry
     * finds a key.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key = unsupported()

    override fun engineContainsAlias(alias: String): Boolean = unsupported()

    override fun engineIsKeyEntry(alias: String): Boolean = unsupported()

    override fun engineDeleteEntry(alias: String) = unsupported()

    override fun engineAliases(): Enumeration<String> = unsupported()

    override fun engineSize(): Int = unsupported()

    override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()

    override fun engineGetCertificate(alias: String): Certificate = unsupported()

    override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()

    override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()

    override fun engineGetCreationDate(alias: String): Date = unsupported()

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
  }

  /** Generates a key of the spec's size and keeps it under the spec's alias. */
  class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.")
    }

    override fun engineInit(random: SecureRandom?) = unsupported()

    override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

    override fun engineGenerateKey(): SecretKey {
      val s = spec ?: throw IllegalStateException("Not initialised.")
      val bytes = ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }
      // The key is a plain SecretKeySpec whose bytes can be read. It has none of the purpose,
      // block-mode or random-IV limits that AndroidKeyStore keys enforce, and it is lost when the
      // process ends instead of persisting on the device.
      return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
    }
  }

  private companion object {
    val keys = ConcurrentHashMap<String, SecretKey>()

    fun unsupported(): Nothing = throw UnsupportedOperationException("This key store keeps generated AES keys only.")
  }
}
