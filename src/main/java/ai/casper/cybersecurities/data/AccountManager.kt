/*
 * Keeps a single on-device account in the key-value store returned by SecureStore.get.
 * createAccount validates the input, then writes the name, the normalized email, a random salt,
 * the PBKDF2 hash and a signed-in flag. signIn derives the hash again from the stored salt and
 * checks both the email and the hash. current and signOut only read or change the signed-in flag,
 * so the account stays until deleteAccount removes every key. exists looks only at the hash entry,
 * and strength scores a password without touching storage.
 */
package ai.casper.cybersecurities.data

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Local, on-device account. A single account is created, and its password is
 * hashed with PBKDF2 (210k iterations) into the secure store. The password
 * itself is never written anywhere.
 *
 * Verification uses a constant-time compare.
 */
object AccountManager {

    private const val ITERATIONS = 210_000
    private const val K_NAME = "acct_name"
    private const val K_EMAIL = "acct_email"
    private const val K_SALT = "acct_salt"
    private const val K_HASH = "acct_hash"
    private const val K_CREATED = "acct_created"
    private const val K_SIGNED_IN = "acct_signed_in"

    /** Passwords that are instantly cracked, regardless of length. */
    private val WEAK = setOf(
        "password", "12345678", "123456789", "qwerty123", "password1",
        "letmein", "welcome1", "iloveyou", "admin123", "football",
    )

    /**
     * Derives a 256-bit key with PBKDF2-HMAC-SHA256 over ITERATIONS rounds, so the same password
     * and salt always give the same bytes, which signIn depends on.
     */
    private fun hash(password: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /** Has a local account been created on this device? */
    fun exists(ctx: Context) = SecureStore.get(ctx).contains(K_HASH)

    /** The signed-in account, or null if there is none, or it is signed out. */
    fun current(ctx: Context): Account? {
        val p = SecureStore.get(ctx)
        // The account data stays stored while signed out, but this check returns null for it.
        if (!p.getBoolean(K_SIGNED_IN, false)) return null
        val email = p.getString(K_EMAIL, null) ?: return null
        // A missing name becomes an empty string and a missing creation time becomes 0.
        return Account(p.getString(K_NAME, "") ?: "", email, p.getLong(K_CREATED, 0L))
    }

    /** Validate and create the one local account; signs in on success. */
    fun createAccount(ctx: Context, name: String, email: String, password: String, now: Long): AuthResult {
        if (name.isBlank()) return AuthResult.Error("Enter your name.")
        if (!email.contains("@") || !email.contains(".")) return AuthResult.Error("That email doesn't look right.")
        if (password.length < 8) return AuthResult.Error("Password must be at least 8 characters.")
        // The checks run in order, so input errors are reported before the existing-account check,
        // and nothing is written unless every check passes.
        if (exists(ctx)) return AuthResult.Error("An account already exists on this device.")

        // Each account gets a fresh 16-byte salt, stored as Base64 with NO_WRAP so that signIn can
        // decode it using the same flag.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val h = hash(password.toCharArray(), salt)
        // The email is stored trimmed and lowercased, which is the form signIn compares against.
        SecureStore.get(ctx).edit()
            .putString(K_NAME, name.trim())
            .putString(K_EMAIL, email.trim().lowercase())
            .putString(K_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(K_HASH, Base64.encodeToString(h, Base64.NO_WRAP))
            .putLong(K_CREATED, now)
            .putBoolean(K_SIGNED_IN, true)
            .apply()
        return AuthResult.Ok(Account(name.trim(), email.trim().lowercase(), now))
    }

    /** Sign in against the stored credentials. */
    fun signIn(ctx: Context, email: String, password: String): AuthResult {
        val p = SecureStore.get(ctx)
        if (!exists(ctx)) return AuthResult.Error("No account on this device yet. Create one.")
        val storedEmail = p.getString(K_EMAIL, "") ?: ""
        val salt = Base64.decode(p.getString(K_SALT, "") ?: "", Base64.NO_WRAP)
        val expected = Base64.decode(p.getString(K_HASH, "") ?: "", Base64.NO_WRAP)
        val attempt = hash(password.toCharArray(), salt)
        // Both results are computed before either is tested, and isEqual compares the whole
        // arrays. A single message covers both failures, so the reply never says which part was
        // wrong.
        val emailOk = MessageDigest.isEqual(storedEmail.toByteArray(), email.trim().lowercase().toByteArray())
        val passOk = MessageDigest.isEqual(expected, attempt)
        if (emailOk && passOk) {
            p.edit().putBoolean(K_SIGNED_IN, true).apply()
            return AuthResult.Ok(Account(p.getString(K_NAME, "") ?: "", storedEmail, p.getLong(K_CREATED, 0L)))
        }
        return AuthResult.Error("Email or password is incorrect.")
    }

    /**
     * Only the flag is cleared, so the stored credentials still allow a later signIn.
     */
    fun signOut(ctx: Context) = SecureStore.get(ctx).edit().putBoolean(K_SIGNED_IN, false).apply()

    /** Remove the account and everything tied to it from this device. */
    fun deleteAccount(ctx: Context) =
        SecureStore.get(ctx).edit()
            .remove(K_NAME).remove(K_EMAIL).remove(K_SALT).remove(K_HASH).remove(K_CREATED).remove(K_SIGNED_IN)
            .apply()

    /**
     * Rough, explainable password strength (0 = weak to 4 = excellent) plus plain
     * language feedback. Length and character variety, with a blocklist.
     */
    fun strength(pw: String): Pair<Int, String> {
        if (pw.isEmpty()) return 0 to ""
        // Each rule adds one point. For example, "abcdefgh1" gets 1 for reaching 8 characters and
        // 1 for mixing digits and letters, which gives 2, "Fair".
        var s = 0
        if (pw.length >= 8) s++
        if (pw.length >= 14) s++
        if (pw.any(Char::isDigit) && pw.any(Char::isLetter)) s++
        if (pw.any { !it.isLetterOrDigit() }) s++
        if (pw.lowercase() in WEAK) return 0 to "This is one of the most common passwords in the world."
        // The blocklist check runs after scoring, so "password1" returns 0 even though it would
        // score 2.
        val feedback = when (s) {
            0, 1 -> "Weak — a hacker cracks this in seconds."
            2 -> "Fair — add length and a symbol."
            3 -> "Strong."
            else -> "Excellent."
        }
        return s to feedback
    }
}
