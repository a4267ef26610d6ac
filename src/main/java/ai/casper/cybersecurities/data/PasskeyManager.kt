/*
 * Creates P-256 signing key pairs in the Android Keystore and keeps a JSON index of their public
 * details in SecureStore, under one entry. An id links each index entry to its Keystore entry
 * through alias(). list parses the index and skips bad entries. create makes a key and then
 * appends it to the index, and delete removes both parts. sign uses only the Keystore, so it works
 * for any alias that exists, whether or not the index lists it.
 */
package ai.casper.cybersecurities.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

/** Android Keystore-backed passkey keys. */
object PasskeyManager {
    private const val KS = "AndroidKeyStore"
    private const val INDEX = "passkey_index"
    /**
     * Index entries and Keystore entries are tied only by this alias, so changing the prefix hides
     * keys created with the old one.
     */
    private fun alias(id: String) = "casper_passkey_$id"

    /**
     * The AndroidKeyStore must be loaded with a null parameter before entries can be read or
     * deleted.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KS).apply { load(null) }

    fun list(ctx: Context): List<Passkey> {
        val raw = SecureStore.get(ctx).getString(INDEX, null) ?: return emptyList()
        // A missing or unparsable index gives an empty list rather than an error.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                Passkey(o.getString("id"), o.getString("appName"), o.getString("username"),
                    o.getLong("createdAt"), o.getString("pub"), o.optBoolean("hw", false))
            }.getOrNull()
        }.sortedByDescending { it.createdAt }
    }

    private fun save(ctx: Context, keys: List<Passkey>) {
        val arr = JSONArray()
        keys.forEach { k ->
            arr.put(JSONObject().apply {
                put("id", k.id); put("appName", k.appName); put("username", k.username)
                put("createdAt", k.createdAt); put("pub", k.publicKeyB64); put("hw", k.hardwareBacked)
            })
        }
        SecureStore.get(ctx).edit().putString(INDEX, arr.toString()).apply()
    }

    /** Generate a new EC P-256 key in AndroidKeyStore and record it. Returns the new passkey. */
    fun create(ctx: Context, appName: String, username: String, createdAt: Long): Passkey {
        // The id is the first 16 hex characters of a random UUID with its dashes removed.
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KS)
        gen.initialize(
            KeyGenParameterSpec.Builder(
                alias(id),
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        val pair = gen.generateKeyPair()
        // If the key info cannot be read, the key is recorded as not hardware backed instead of
        // failing creation.
        val hw = runCatching {
            KeyFactory.getInstance(pair.private.algorithm, KS)
                .getKeySpec(pair.private, KeyInfo::class.java).isInsideSecureHardware
        }.getOrDefault(false)
        val pk = Passkey(
            id = id,
            appName = appName.trim(),
            username = username.trim(),
            createdAt = createdAt,
            publicKeyB64 = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP),
            hardwareBacked = hw,
        )
        // The index is written only after key generation succeeds, so a failure there leaves the
        // index unchanged.
        save(ctx, list(ctx) + pk)
        return pk
    }

    fun delete(ctx: Context, id: String) {
        // A failed Keystore delete is ignored, and the index entry is still removed.
        runCatching { keyStore().deleteEntry(alias(id)) }
        save(ctx, list(ctx).filter { it.id != id })
    }

    /** Sign a challenge using this passkey's private key. Returns base64 DER signature, or null on failure. */
    fun sign(id: String, challenge: ByteArray): String? = runCatching {
        val ks = keyStore()
        // An absent alias, or an entry that is not a private key, yields null rather than an
        // exception.
        val key = ks.getKey(alias(id), null) as? PrivateKey ?: return@runCatching null
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(key)
        sig.update(challenge)
        Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }.getOrNull()

    /**
     * Iterates over one snapshot, while each delete rereads and rewrites the index.
     */
    fun deleteAll(ctx: Context) { list(ctx).forEach { delete(ctx, it.id) } }
}
