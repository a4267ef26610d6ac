// Stand-in for the device's Android Keystore, which Robolectric lacks: an in-memory JCA provider
// named "AndroidKeyStore" that makes real AES and EC keys with the other providers and keeps them by
// alias for the life of the process, so MasterKey, Tink's EncryptedSharedPreferences and
// PasskeyManager run on a plain JVM.
package ai.casper.cybersecurities.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.ProviderException
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Registers the provider first in line, once per process. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.insertProviderAt(StandInProvider(), 1)
    }

    private class Entry(val key: Key, val created: Date = Date())

    /** Every KeyStore instance sees the same entries, as on a device. */
    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Only the three services below are offered, so every other lookup (Cipher, Signature,
     * KeyFactory, ...) falls through to the JDK (or Robolectric's Conscrypt). Services build their SPI directly instead of by
     * class name, which keeps Robolectric's class loaders out of it.
     */
    private class StandInProvider : Provider(NAME, "1.0", "In-memory Android Keystore stand-in") {
        init {
            putService(StandInService(this, "KeyStore", NAME, KeyStoreStandIn::class.java) { KeyStoreStandIn() })
            putService(StandInService(this, "KeyGenerator", "AES", AesKeyGenerator::class.java) { AesKeyGenerator() })
            putService(StandInService(this, "KeyPairGenerator", "EC", EcKeyPairGenerator::class.java) { EcKeyPairGenerator() })
        }
    }

    private class StandInService(
        provider: Provider,
        type: String,
        algorithm: String,
        impl: Class<*>,
        private val make: () -> Any,
    ) : Provider.Service(provider, type, algorithm, impl.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    /** What the generators need from a KeyGenParameterSpec. */
    private class KeySpec(val alias: String, val keySize: Int, val params: AlgorithmParameterSpec?)

    /**
     * Reads android.security.keystore.KeyGenParameterSpec by reflection, so a spec from another
     * Robolectric sandbox (another class loader) still reads. Null for any other spec.
     */
    private fun readSpec(params: AlgorithmParameterSpec?): KeySpec? {
        if (params?.javaClass?.name != "android.security.keystore.KeyGenParameterSpec") return null
        fun get(name: String): Any? = params.javaClass.getMethod(name).invoke(params)
        return KeySpec(
            alias = get("getKeystoreAlias") as String,
            keySize = get("getKeySize") as Int,
            params = get("getAlgorithmParameterSpec") as AlgorithmParameterSpec?,
        )
    }

    private class KeyStoreStandIn : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw UnsupportedOperationException("AndroidKeyStore loads from no stream")
        }

        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            // Private keys would need a certificate chain, which this stand-in does not make.
            val key = entries[alias]?.key as? SecretKey ?: return null
            return KeyStore.SecretKeyEntry(key)
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key)
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException()
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException()
        }

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException()
        }
    }

    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeySpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Rejecting other specs lets a plain KeyGenerator.getInstance("AES") fail over to the JDK.
            spec = readSpec(params) ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            this.random = random
        }

        // Like the real Keystore, a spec is required. These throw RuntimeExceptions, so a plain
        // KeyGenerator.getInstance("AES") fails over to the JDK's own generator.
        override fun engineInit(random: SecureRandom?) {
            throw InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Not initialized with a KeyGenParameterSpec")
            // Asks SunJCE by name so the lookup cannot land back on this provider.
            val jdk = KeyGenerator.getInstance("AES", "SunJCE")
            jdk.init(if (s.keySize == -1) 256 else s.keySize, random ?: SecureRandom())
            return jdk.generateKey().also { entries[s.alias] = Entry(it) }
        }
    }

    /**
     * Keys made from a KeyGenParameterSpec are kept under its alias. Any other use is passed on
     * without keeping the key: this provider sits first in line, and the JCA won't fail over from
     * it to Conscrypt or BouncyCastle (their generators subclass KeyPairGenerator), so a plain
     * KeyPairGenerator.getInstance("EC") would otherwise break.
     */
    private class EcKeyPairGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var generator: KeyPairGenerator? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val r = random ?: SecureRandom()
            val spec = readSpec(params)
            generator = otherEcGenerator { g ->
                when {
                    spec == null -> g.initialize(params, r)
                    spec.params != null -> g.initialize(spec.params, r)
                    spec.keySize != -1 -> g.initialize(spec.keySize, r)
                    else -> g.initialize(ECGenParameterSpec("secp256r1"), r)
                }
            }
            alias = spec?.alias
        }

        override fun initialize(keysize: Int, random: SecureRandom?) {
            generator = otherEcGenerator { it.initialize(keysize, random ?: SecureRandom()) }
            alias = null
        }

        override fun generateKeyPair(): KeyPair {
            val gen = generator ?: otherEcGenerator { it.initialize(ECGenParameterSpec("secp256r1")) }
            val pair = gen.generateKeyPair()
            alias?.let { entries[it] = Entry(pair.private) }
            return pair
        }

        /**
         * The first other provider whose EC generator takes [init], never this one. SunEC alone
         * won't do: under Robolectric, Conscrypt's "EC" AlgorithmParameters come first, and SunEC's
         * generator then fails in its constructor ("No EC parameters available for key size 256").
         */
        private fun otherEcGenerator(init: (KeyPairGenerator) -> Unit): KeyPairGenerator {
            var failure: Exception? = null
            for (p in Security.getProviders("KeyPairGenerator.EC").filter { it.name != NAME }) {
                try {
                    return KeyPairGenerator.getInstance("EC", p).also(init)
                } catch (e: Exception) {
                    failure = failure ?: e
                }
            }
            throw failure as? InvalidAlgorithmParameterException
                ?: ProviderException("No other provider could make the EC key pair", failure)
        }
    }
}
