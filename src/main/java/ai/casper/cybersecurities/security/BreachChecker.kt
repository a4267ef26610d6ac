/*
 * Looks up public breach data over HTTP GET on the IO dispatcher. checkPassword hashes the
 * password with SHA-1, sends only the first five hex characters and scans the returned lines for
 * its own suffix. searchBreaches filters the full breach catalogue, which allBreaches downloads
 * once and then serves from an in-memory cache. Both go through fetch, which throws on any status
 * other than 200, and both turn every exception into a Failed result instead of throwing.
 */
package ai.casper.cybersecurities.security

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Public breach data — no API key. */
object BreachChecker {

    private const val UA = "CasperCybersecurities-Android/1.0"

    /**
     * Set only after a full download and parse succeed, so a failed attempt leaves it null and the
     * next search tries again.
     */
    @Volatile private var cache: List<BreachRecord>? = null

    private fun fetch(urlStr: String): String {
        val c = URL(urlStr).openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.setRequestProperty("User-Agent", UA)
        c.setRequestProperty("Add-Padding", "true")
        c.connectTimeout = 12000
        c.readTimeout = 12000
        return try {
            val code = c.responseCode
            // The message, for example "HTTP 404", becomes the Failed reason shown to the caller.
            if (code != 200) throw IllegalStateException("HTTP $code")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Two uppercase hex digits per byte give a 40-character string; toByteArray encodes as UTF-8.
     */
    private fun sha1Hex(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02X".format(it) }

    /** k-anonymity range check — the password never leaves the device. */
    suspend fun checkPassword(password: String): PasswordVerdict = withContext(Dispatchers.IO) {
        if (password.isBlank()) return@withContext PasswordVerdict.Failed("Enter a password to check.")
        try {
            val hash = sha1Hex(password)
            // For a hash beginning ABCDE..., only ABCDE is sent and the remaining 35 characters
            // are compared on the device.
            val prefix = hash.take(5)
            val suffix = hash.drop(5)
            // The casper.range.url system property can replace the base URL.
            val body = fetch(System.getProperty("casper.range.url", "https://api.pwnedpasswords.com/range/") + prefix)
            // Each line has the form SUFFIX:COUNT; a line whose left part matches suffix
            // case-insensitively, say with count 42, yields 42, while no match or an unparseable
            // count yields 0 and thus Clean.
            val count = body.lineSequence()
                .map { it.trim().split(':') }
                .firstOrNull { it.size == 2 && it[0].equals(suffix, ignoreCase = true) }
                ?.get(1)?.trim()?.toLongOrNull() ?: 0L
            if (count > 0) PasswordVerdict.Pwned(count) else PasswordVerdict.Clean
        } catch (e: Exception) {
            PasswordVerdict.Failed(e.message ?: "Could not reach the breach database.")
        }
    }

    /** Search Have I Been Pwned's public breach catalogue for a domain / name. */
    suspend fun searchBreaches(query: String): BreachLookup = withContext(Dispatchers.IO) {
        if (query.isBlank()) return@withContext BreachLookup.Failed("Type a website to look up.")
        try {
            val all = allBreaches()
            val q = query.trim().lowercase(Locale.US).removePrefix("www.")
            val hits = all.filter {
                it.domain.lowercase(Locale.US).contains(q) || it.name.lowercase(Locale.US).contains(q)
            }.sortedByDescending { it.accounts }.take(12)
            if (hits.isEmpty()) BreachLookup.None else BreachLookup.Found(hits)
        } catch (e: Exception) {
            BreachLookup.Failed(e.message ?: "Could not reach the breach database.")
        }
    }

    private fun allBreaches(): List<BreachRecord> {
        cache?.let { return it }
        val json = fetch(System.getProperty("casper.breaches.url", "https://haveibeenpwned.com/api/v3/breaches"))
        val arr = JSONArray(json)
        val out = ArrayList<BreachRecord>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val dc = o.optJSONArray("DataClasses")
            out.add(
                BreachRecord(
                    name = o.optString("Title", o.optString("Name")),
                    domain = o.optString("Domain"),
                    date = o.optString("BreachDate"),
                    accounts = o.optLong("PwnCount"),
                    dataClasses = (0 until (dc?.length() ?: 0)).map { dc!!.getString(it) },
                    description = o.optString("Description").replace(Regex("<[^>]*>"), ""),
                ),
            )
        }
        cache = out
        return out
    }
}
