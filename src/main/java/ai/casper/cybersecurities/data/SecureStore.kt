/*
 * Gives the app one lazily opened EncryptedSharedPreferences instance, created under a lock the
 * first time get is called. If opening fails, it deletes the prefs file and the Keystore master
 * key and builds again. All earlier entries are lost, and a second failure propagates to the
 * caller. wipe clears every entry but keeps the file and the master key.
 */
package ai.casper.cybersecurities.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.security.KeyStore

/**
 * AES-256 encrypted key/value store (AndroidX Security).
 */
object SecureStore {
    private const val TAG = "CasperSecureStore"
    private const val FILE = "casper_secure_store"
    private const val MASTER_KEY_ALIAS = MasterKey.DEFAULT_MASTER_KEY_ALIAS

    /**
     * Volatile so the unlocked read in get sees an instance fully published by another thread.
     */
    @Volatile private var prefs: SharedPreferences? = null

    fun get(context: Context): SharedPreferences {
        prefs?.let { return it }
        return synchronized(this) {
            // The application context is used so the cached instance does not hold an Activity.
            prefs ?: open(context.applicationContext).also { prefs = it }
        }
    }

    /**
     * Opens the encrypted store. If it's unreadable, we reset it and rebuild rather than crash.
     */
    private fun open(ctx: Context): SharedPreferences {
        return try {
            build(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "Encrypted store unreadable; resetting it.", e)
            reset(ctx)
            // Not caught: if this also throws, prefs stays null and the next get tries again.
            build(ctx)
        }
    }

    private fun build(ctx: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(ctx, MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Pref names use deterministic SIV so the same name always encrypts alike and lookups
        // work, while values use randomized GCM.
        return EncryptedSharedPreferences.create(
            ctx, FILE, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Deletes the encrypted prefs file and the Keystore master key so the next open starts clean. */
    private fun reset(ctx: Context) {
        runCatching { ctx.deleteSharedPreferences(FILE) }
        // Also removes the XML file directly in case the first call did not.
        runCatching { File(ctx.applicationInfo.dataDir, "shared_prefs/$FILE.xml").delete() }
        runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Without its master key, any remaining ciphertext cannot be decrypted, so the rebuilt
            // store starts empty.
            ks.deleteEntry(MASTER_KEY_ALIAS)
        }
    }

    /**
     * Clears every entry, including the passkey index and settings, but leaves passkey entries in
     * the Keystore.
     */
    fun wipe(context: Context) {
        get(context).edit().clear().apply()
    }
}
