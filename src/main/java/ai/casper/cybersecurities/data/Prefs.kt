/*
 * Reads and writes app settings through SecureStore: on/off flags, whose keys are exposed so
 * callers can pass them to bool and setBool, and a user-entered API key. effectiveApiKey picks the
 * user's key when it is not blank and otherwise falls back to builtInApiKey.
 */
package ai.casper.cybersecurities.data

import android.content.Context

object Prefs {
    private const val K_API_KEY = "pref_groq_key"
    private const val K_BIOMETRIC = "pref_biometric_gate"
    private const val K_HAPTICS = "pref_haptics"
    private const val K_AUTOSCAN = "pref_autoscan"
    private const val K_ALERTS = "pref_alerts"

    val biometricKey = K_BIOMETRIC
    val hapticsKey = K_HAPTICS
    val autoScanKey = K_AUTOSCAN
    val alertsKey = K_ALERTS

    /**
     * def is returned when the key has never been stored.
     */
    fun bool(ctx: Context, key: String, def: Boolean): Boolean =
        SecureStore.get(ctx).getBoolean(key, def)

    fun setBool(ctx: Context, key: String, v: Boolean) {
        SecureStore.get(ctx).edit().putBoolean(key, v).apply()
    }

    fun apiKey(ctx: Context): String = SecureStore.get(ctx).getString(K_API_KEY, "") ?: ""

    fun setApiKey(ctx: Context, v: String) {
        // The key is trimmed before storing, so pasted whitespace does not reach callers.
        SecureStore.get(ctx).edit().putString(K_API_KEY, v.trim()).apply()
    }

    /** Built-in Groq key, used when the user has not set one. */
    fun builtInApiKey(): String =
        "YOUR_GROQ_API_KEY"

    /** The key actually used: the user's own key if provided, otherwise the built-in. */
    fun effectiveApiKey(ctx: Context): String {
        val user = apiKey(ctx)
        return if (user.isNotBlank()) user else builtInApiKey()
    }

    fun hasBuiltInKey(): Boolean = builtInApiKey().isNotBlank()
}
