// Stand-in del Android Keystore (un servicio seguro del teléfono que Robolectric no trae): un
// proveedor JCA "AndroidKeyStore" con lo que piden MasterKey y EncryptedSharedPreferences, un
// KeyStore de claves AES y su KeyGenerator con KeyGenParameterSpec. Las claves viven en la memoria
// del proceso, no en hardware. Lo instala KeystoreApp, la Application de robolectric.properties.
package stub.keystore

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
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

private const val NAME = "AndroidKeyStore"
private val keys = ConcurrentHashMap<String, SecretKey>()

/** La Application del host: instala el proveedor antes de que la app pida su almacén cifrado. */
class KeystoreApp : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Security.getProvider(NAME) == null) Security.addProvider(KeystoreProvider())
    }
}

class KeystoreProvider : Provider(NAME, "1.0", "stand-in del Android Keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }
}

/** Solo claves secretas por alias; sin certificados. */
class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as? SecretKey ?: throw KeyStoreException("Solo claves secretas")
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("Solo claves secretas")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("Sin certificados")
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
}

/** Genera una clave AES del tamaño que pide la KeyGenParameterSpec y la guarda con su alias. */
class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("Se espera KeyGenParameterSpec")
        random?.let { this.random = it }
    }
    override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("Se espera KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("Se espera KeyGenParameterSpec")
    override fun engineGenerateKey(): SecretKey {
        val s = spec ?: throw IllegalStateException("KeyGenerator sin inicializar")
        val bits = if (s.keySize > 0) s.keySize else 256
        return SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES").also { keys[s.keystoreAlias] = it }
    }
}
