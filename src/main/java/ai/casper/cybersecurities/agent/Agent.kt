/*
 * Turns one chat message into an agent reply. `respond` is the entry point and tries, in order, a
 * password check, a site breach lookup, keyword-matched canned answers built from the scan report,
 * an optional chat-completion request, and finally a generic prompt. Each stage returns as soon as
 * it produces a Message, so an earlier stage wins when a message fits several. Password and site
 * lookups go through BreachChecker, and their bad, clean and failed results map to RISK, GOOD and
 * WARN tones. The scan report is shared context for the greeting, the local answers, the model
 * prompt and the fallback; when it is null the local stage yields nothing and the other stages
 * still answer.
 */
package ai.casper.cybersecurities.agent

import ai.casper.cybersecurities.security.BreachChecker
import ai.casper.cybersecurities.security.BreachLookup
import ai.casper.cybersecurities.security.PasswordVerdict
import ai.casper.cybersecurities.security.ScanReport
import ai.casper.cybersecurities.security.Severity
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The brain of the agent.
 *
 * Pipeline per user message:
 *
 *  1. **Detect intents that need the network** — password checks and breach
 *     lookups ("was X breached"). These call the breach checker directly; the
 *     LLM is never asked whether a real breach exists.
 *
 *  2. **Answer common questions locally**, grounded in the real scan.
 *
 *  3. **Ask the LLM** when an API key is present, with the scan as context.
 *
 *  4. **Fall back to a generic prompt** if nothing above produced an answer.
 */
object Agent {

    /**
     * Each suggestion lands on a specific branch of respond: "Was Adobe breached?" matches
     * SITE_RE, "Check a password" reaches the password-instructions branch of localAnswer, and the
     * other three hit localAnswer's breach, fix and phishing branches, which all need a scan
     * report.
     */
    val suggestions = listOf(
        "Have I been breached?",
        "What should I do first?",
        "Check a password",
        "Was Adobe breached?",
        "How do I spot a phishing text?",
    )

    /** Opening message, summarising the scan if there is one. */
    fun greeting(report: ScanReport?): Message {
        // Four cases are checked in a fixed order: no report, any risks, warnings only, or
        // neither. Risks take precedence, so a report with both risks and warnings is described
        // only by its risks here.
        val text = if (report == null) {
            "I'm Casper, your personal security agent.\n\n" +
                "I haven't read this device yet — scan-on-open is switched off. " +
                "Open Home and tap RUN FULL SCAN and I'll tell you exactly where you stand.\n\n" +
                "You can still ask me about any website or password right now."
        } else if (report.risks.isNotEmpty()) {
            buildString {
                append("I've finished reading your device. ")
                append("Your score is ${report.score}/100 and I found ")
                // Pluralises by count: 1 gives "1 critical issue", 3 gives "3 critical issues".
                append("${report.risks.size} critical issue${if (report.risks.size == 1) "" else "s"}.\n\n")
                report.risks.forEach { append("• ${it.title} — ${it.detail}\n") }
                append("\nAsk me \"what should I do\" and I'll walk you through the fixes one at a time.")
            }
        } else if (report.warnings.isNotEmpty()) {
            "Device read complete. Score ${report.score}/100 — no breaches or critical holes, " +
                "but ${report.warnings.size} thing${if (report.warnings.size == 1) "" else "s"} could be tighter. " +
                "Ask me \"what should I do\"."
        } else {
            "Device read complete. Score ${report.score}/100. You're clean — no breaches, " +
                "no critical holes. Ask me to check a password or a website any time."
        }
        // Uses the same precedence as the text above so the tone always agrees with the wording; a
        // missing report gives no tone.
        val tone = when {
            report == null -> null
            report.risks.isNotEmpty() -> Severity.RISK
            report.warnings.isNotEmpty() -> Severity.WARN
            else -> Severity.GOOD
        }
        return Message(Author.AGENT, text, 0L, tone)
    }

    /** Answer a user message; a failed LLM call falls back to a generic answer. */
    suspend fun respond(
        input: String,
        report: ScanReport?,
        apiKey: String,
    ): Message {
        // The trimmed original keeps its case for passwords, while the lowercase copy is used only
        // for matching. Locale.US makes that lowercasing independent of the device language.
        val prompt = input.trim()
        val lower = prompt.lowercase(Locale.US)

        // --- 1. Network-backed intents (ground truth, no LLM) --------------

        extractQuoted(prompt)?.let { quoted ->
            if ("password" in lower || "check" in lower) return passwordAnswer(quoted)
        }
        // Runs after the quoted-text check, so a message that quotes its password is already
        // answered. Example: "Is my password hunter2 safe?" loses its 15-character prefix to give
        // "hunter2 safe?", and QUALIFIER_RE then strips " safe?" to leave "hunter2".
        if (lower.startsWith("check password ") || lower.startsWith("is my password ")) {
            // Cut the prefix by length so it works whatever case the user typed it in.
            val raw = prompt.drop(
                (if (lower.startsWith("check password ")) "check password " else "is my password ").length,
            )
                // After "is my password", trailing words such as "safe" or "strong enough?" ask
                // about the password and are not part of it. With nothing left, no password was
                // named, and the message goes on to the local answers.
                .let { if (lower.startsWith("is my password ")) it.replace(QUALIFIER_RE, "") else it }
            // Because the prompt was trimmed, the prefix must be followed by something. Only
            // qualifier words, as in "is my password strong enough?", leave a blank string and
            // fall through.
            if (raw.isNotBlank()) return passwordAnswer(raw)
        }

        // Site lookup runs after the password forms, so a "check password ..." message is never
        // read as a site. It receives the lowercase text, so the site name passed on is lowercase.
        siteQuery(lower)?.let { site -> return breachAnswer(site) }

        // --- 2. Canned answers from the local knowledge pack ---------------

        localAnswer(lower, report)?.let { return it }

        // --- 3. Live generation when a key is present ----------------------

        if (apiKey.isNotBlank()) {
            // runCatching turns any exception from llmAnswer (HTTP errors, malformed JSON, empty
            // content) into null, and the reply then comes from fallback.
            runCatching { llmAnswer(prompt, report, apiKey) }.getOrNull()?.let { return it }
        }

        return fallback(report)
    }

    // ------------------------------------------------------------------
    // Intent handlers
    // ------------------------------------------------------------------

    private suspend fun passwordAnswer(pw: String): Message {
        // `when` covers all three verdicts. A Pwned count is shown with US grouping, so 1234567
        // reads "1,234,567".
        return when (val v = BreachChecker.checkPassword(pw)) {
            is PasswordVerdict.Pwned -> Message(
                Author.AGENT,
                "That password has appeared in ${fmt(v.count)} real breaches.\n\n" +
                    "Attackers load exactly these lists into automated tools, so treat it as public. " +
                    "Change it anywhere you've used it, and never reuse it again.\n\nYour password itself " +
                    "never left this phone — I only sent the first five characters of its hash.",
                0L,
                Severity.RISK,
            )
            is PasswordVerdict.Clean -> Message(
                Author.AGENT,
                "That password does not appear in any known breach. Good.\n\n" +
                    "\"Not leaked\" isn't the same as \"strong\", though — length beats complexity. " +
                    "Four random words is stronger than P@ssw0rd!, and easier to remember.",
                0L,
                Severity.GOOD,
            )
            is PasswordVerdict.Failed -> Message(
                Author.AGENT,
                "I couldn't reach the breach database: ${v.reason}",
                0L,
                Severity.WARN,
            )
        }
    }

    private suspend fun breachAnswer(site: String): Message {
        return when (val r = BreachChecker.searchBreaches(site)) {
            // None is matched as a single object, while Found and Failed are matched by type
            // because they carry data.
            BreachLookup.None -> Message(
                Author.AGENT,
                "No recorded breach matches \"$site\" in the public catalogue.\n\n" +
                    "That's good news, but it only covers breaches that have been disclosed. " +
                    "Use a unique password there regardless.",
                0L,
                Severity.GOOD,
            )
            is BreachLookup.Found -> {
                // Takes the first breach in the returned list, so the order from searchBreaches
                // decides which name the closing advice uses. first() throws on an empty list, so
                // Found is expected to hold at least one breach.
                val worst = r.breaches.first()
                val body = buildString {
                    // The headline counts every match even though at most four are listed: 7
                    // matches print "7 recorded breaches" followed by four bullets.
                    append("Yes — I found ${r.breaches.size} recorded breach")
                    append(if (r.breaches.size == 1) "" else "es")
                    append(" matching \"$site\".\n\n")
                    r.breaches.take(4).forEach { b ->
                        append("• ${b.name} (${b.date}) — ${fmt(b.accounts)} accounts\n")
                        if (b.dataClasses.isNotEmpty()) {
                            // At most five exposed data classes are shown per breach.
                            append("  Exposed: ${b.dataClasses.take(5).joinToString(", ")}\n")
                        }
                    }
                    append("\nIf you had an account with ${worst.name}, change that password now ")
                    append("and anywhere you reused it. Turn on two-factor while you're there.")
                }
                Message(Author.AGENT, body, 0L, Severity.RISK)
            }
            is BreachLookup.Failed -> Message(
                Author.AGENT,
                "I couldn't reach the breach database: ${r.reason}",
                0L,
                Severity.WARN,
            )
        }
    }

    /**
     * Branches are tried top to bottom and the first keyword set that matches wins. Matching is by
     * plain substring, so "fix" also matches inside "prefix" and "compromis" covers "compromise"
     * and "compromised". With no report, nothing here answers, including branches that do not use
     * the report.
     */
    private fun localAnswer(lower: String, report: ScanReport?): Message? {
        fun has(vararg keys: String) = keys.any { lower.contains(it) }
        report ?: return null

        return when {
            // Messages such as "was linkedin hacked" never reach here because siteQuery claims
            // them first. Only messages without a named site land in this branch.
            has("breach", "hacked", "am i safe", "compromis", "am i ok", "attacked") -> {
                val text = when {
                    report.risks.isEmpty() -> "No sign of compromise on this device.\n\nI checked screen lock, " +
                        "USB debugging, app verification, root integrity, patch level and network path. " +
                        "Score ${report.score}/100, grade ${report.grade}.\n\nI can't see your online accounts " +
                        "from here — ask me about a specific website and I'll check it against the real breach database."
                    else -> "There are open doors on this device right now:\n\n" +
                        report.risks.joinToString("\n") { "• ${it.title} — ${it.detail}" } +
                        "\n\nNone of these prove you've been hacked, but each one makes it far easier. " +
                        "Say \"what should I do\" and I'll give you the order to fix them in."
                }
                // Tone follows the same test as the text: GOOD with no risks, RISK otherwise.
                Message(Author.AGENT, text, 0L, if (report.risks.isEmpty()) Severity.GOOD else Severity.RISK)
            }

            has("what should i do", "what do i do", "fix", "advice", "next step", "how do i improve", "harden") -> {
                // Risks are listed before warnings, so risk fixes come first in the numbered list.
                // Items without a fix are dropped, and at most five are shown.
                val fixes = (report.risks + report.warnings).filter { it.fix != null }
                val text = if (fixes.isEmpty()) {
                    "Nothing urgent. You've already got the basics locked down.\n\n" +
                        "The highest-value habit left is a password manager with a unique password per site, " +
                        "plus two-factor on email first — email is the master key to everything else."
                } else {
                    buildString {
                        append("Do these in order. The first one buys you the most safety:\n\n")
                        fixes.take(5).forEachIndexed { i, c ->
                            append("${i + 1}. ${c.title}\n")
                            append("   ${c.detail}\n")
                            append("   → ${c.fix}\n\n")
                        }
                        append("Come back and rescan when you're done and I'll confirm the score moved.")
                    }
                }
                // Tone is WARN whenever any fix is listed, even if some of them come from risks.
                Message(Author.AGENT, text, 0L, if (fixes.isEmpty()) Severity.GOOD else Severity.WARN)
            }

            has("score", "grade", "how am i doing", "status", "report") -> {
                val text = buildString {
                    append("Score ${report.score}/100 — grade ${report.grade}.\n\n")
                    // Lists every check, including passing ones. "OK  " is padded to four
                    // characters so it lines up with WARN and RISK.
                    report.checks.forEach { c ->
                        val mark = when (c.severity) {
                            Severity.GOOD -> "OK  "
                            Severity.WARN -> "WARN"
                            Severity.RISK -> "RISK"
                        }
                        append("[$mark] ${c.title}\n")
                    }
                }
                // Only risks set the tone to RISK; a report with warnings and no risks still gets
                // GOOD.
                Message(
                    Author.AGENT, text, 0L,
                    if (report.risks.isNotEmpty()) Severity.RISK else Severity.GOOD,
                )
            }

            // Needs "password" plus one of the test words. Messages that name a password were
            // already answered in respond, so this catches requests that name none, such as "is my
            // password safe" (after the qualifier is stripped).
            has("password") && has("check", "test", "safe", "leaked", "strong", "good") -> Message(
                Author.AGENT,
                "Send it to me and I'll check it against ~850 million leaked credentials.\n\n" +
                    "Type it like this:\n    check password YourPasswordHere\n\n" +
                    "Or wrap it in quotes anywhere in a sentence. Your password never leaves this phone — " +
                    "I hash it here and send only the first five characters of that hash, so nobody " +
                    "(including me) can reconstruct it.",
                0L,
                null,
            )

            // Placed after the password branch, so a message mentioning both a password check and
            // phishing gets the password instructions.
            has("phish", "scam text", "scam email", "suspicious link", "fake message") -> Message(
                Author.AGENT,
                "Phishing almost always shows at least one of these:\n\n" +
                    "• Urgency — \"act within 24 hours or your account closes\"\n" +
                    "• A link whose domain isn't quite right (paypa1.com, apple-verify.net)\n" +
                    "• A request for a code, password, or payment detail\n" +
                    "• A greeting that avoids your actual name\n" +
                    "• It arrived out of nowhere, about an account you didn't touch\n\n" +
                    "The rule that never fails: don't use the link. Open the app or type the address " +
                    "yourself. A real company is fine with you doing that.\n\nForward the message to me " +
                    "and I'll look at the domain with you.",
                0L,
                Severity.WARN,
            )

            has("passkey", "password manager", "2fa", "two factor", "authenticator") -> Message(
                Author.AGENT,
                "Passkeys beat passwords because there's nothing to steal — the private key stays in " +
                    "this phone's secure hardware and never travels. A phished site gets nothing.\n\n" +
                    "Open the Key tab and create one; I'll generate a real P-256 key pair inside the " +
                    "Android Keystore for you.\n\n" +
                    "Where passkeys aren't offered yet: unique password per site plus an authenticator " +
                    "app. Avoid SMS codes when there's a choice — SIM swapping is real.",
                0L,
                Severity.GOOD,
            )

            has("wifi", "wi-fi", "public network", "hotspot", "vpn") -> Message(
                Author.AGENT,
                "Open Wi-Fi means anyone on that network can watch traffic that isn't encrypted, " +
                    "and can stand up a fake hotspot with the café's name.\n\n" +
                    "On public Wi-Fi: use a VPN, stick to HTTPS, and don't do banking. Turn off " +
                    "auto-join for networks you don't own — that's how phones get pulled onto rogue " +
                    "access points without anyone noticing.",
                0L,
                Severity.WARN,
            )

            // The trailing space in "hi " keeps it from matching inside words such as "this".
            has("who are you", "what are you", "what can you do", "help", "hello", "hi ", "hey") -> Message(
                Author.AGENT,
                "I'm Casper — your personal security agent.\n\n" +
                    "I can:\n" +
                    "• Read this device's real security posture and score it\n" +
                    "• Check any password against ~850 million leaked credentials\n" +
                    "• Tell you whether a website has been breached, and what leaked\n" +
                    "• Generate hardware-backed passkeys\n" +
                    "• Talk you through fixes in plain language\n\n" +
                    "Try: \"was LinkedIn breached\" or \"what should I do first\".",
                0L,
                null,
            )

            else -> null
        }
    }

    private fun fallback(report: ScanReport?): Message {
        // orEmpty leaves the last line blank when there is no report.
        val tail = report?.let { "Right now you're at ${it.score}/100, grade ${it.grade}." }.orEmpty()
        return Message(
            Author.AGENT,
            "I can answer that best with specifics. Try one of these:\n\n" +
                "• \"Have I been breached?\"\n" +
                "• \"Was <website> breached?\"\n" +
                "• \"Check password <your password>\"\n" +
                "• \"What should I do first?\"\n\n$tail",
            0L,
            null,
        )
    }

    // ------------------------------------------------------------------
    // Live generation (optional)
    // ------------------------------------------------------------------

    private suspend fun llmAnswer(q: String, report: ScanReport?, apiKey: String): Message =
        withContext(Dispatchers.IO) {
            // Each check becomes one line such as "- title: WARN — detail", with the severity
            // printed by its enum name. A null report yields the fixed "No scan available." text.
            val facts = report?.checks?.joinToString("\n") { "- ${it.title}: ${it.severity} — ${it.detail}" }
                ?: "No scan available."
            val system =
                "You are Casper, a personal cybersecurity agent inside an Android app. " +
                    "Answer in plain language a non-expert understands. Be concise and concrete: " +
                    "at most 150 words, no markdown headers. Ground every claim about this user's " +
                    "device in the scan below. Never invent breaches or scan results.\n\n" +
                    "Real scan of the user's device (score ${report?.score ?: "?"}/100):\n$facts"

            // Chat-completion request body: one system message carrying the scan facts, then the
            // user's trimmed question. max_tokens caps the length of the reply.
            val body = JSONObject().apply {
                put("model", "openai/gpt-oss-120b")
                put("temperature", 0.4)
                put("max_tokens", 400)
                put("messages", JSONArray().apply {
                    put(JSONObject().put("role", "system").put("content", system))
                    put(JSONObject().put("role", "user").put("content", q))
                })
            }.toString()

            // The endpoint can be overridden with the casper.llm.url system property. Timeouts are
            // in milliseconds: 15 s to connect and 25 s to read.
            val conn = (URL(System.getProperty("casper.llm.url", "https://api.groq.com/openai/v1/chat/completions")).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $apiKey")
                connectTimeout = 15_000
                readTimeout = 25_000
            }
            try {
                // The body must be written before responseCode is read, since reading the code
                // sends the request. `use` closes the stream afterwards.
                conn.outputStream.use { it.write(body.toByteArray()) }
                // error throws IllegalStateException, which respond's runCatching turns into the
                // fallback answer.
                if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // Reads choices[0].message.content. Missing choices or message keys throw
                // JSONException, while a missing content field becomes an empty string and is
                // rejected just below.
                val text = json.getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").optString("content").trim()
                if (text.isEmpty()) error("empty completion")
                Message(Author.AGENT, text, 0L, null)
            } finally {
                // Runs on both success and failure, so the connection is released even when error
                // or a JSON parse throws.
                conn.disconnect()
            }
        }

    // ------------------------------------------------------------------
    // Parsing
    // ------------------------------------------------------------------

    private fun extractQuoted(s: String): String? {
        // Finds the first quoted run. The opening and closing quote may be different characters,
        // and an apostrophe counts as a quote only at the edge of a word, so the ones inside
        // "it's" or "don't" never open or close a run. The lazy group needs at least one
        // character, so empty quotes never match, and blank contents give null.
        val m = Regex("(?<!\\w)[\"'](.+?)[\"'](?!\\w)").find(s) ?: return null
        // Group 1 is the text between the quotes, without the quote characters.
        return m.groupValues[1].takeIf { it.isNotBlank() }
    }

    /**
     * Strips one or more qualifier words from the end of the text, each with any punctuation after
     * it, such as "safe?" or "strong enough!". The ^ alternative lets the whole string be removed,
     * so "safe" alone becomes empty.
     */
    private val QUALIFIER_RE = Regex("(?i)(?:(?:^|\\s+)(?:safe|secure|strong|good|ok|okay|weak|leaked|pwned|breached|enough)\\b\\W*)+$")

    /**
     * Works on lowercase text. It captures a 2–41 character token that starts with a letter or
     * digit and may contain dots and hyphens. The verb stems also match "breached", "hacked",
     * "leaked" and "pwned"; for example, "has linkedin.com been hacked" gives "linkedin.com".
     */
    private val SITE_RE = Regex("(?:was|is|has|did)\\s+([a-z0-9][a-z0-9.\\-]{1,40})\\s+(?:been\\s+)?(?:breach|hack|leak|pwn)")

    private fun siteQuery(lower: String): String? {
        // The capture cannot start with a dot, so trim only removes trailing dots in practice:
        // "adobe." becomes "adobe".
        SITE_RE.find(lower)?.let { return it.groupValues[1].trim('.', ' ') }
        // Whatever follows "check site " is taken as the site with no format check.
        if (lower.startsWith("check site ")) return lower.removePrefix("check site ").trim()
        // "check linkedin.com"
        if (lower.startsWith("check ") && "." in lower) {
            val q = lower.removePrefix("check ").trim()
            // Requires a dotted name ending in two or more letters, so "check linkedin.com"
            // returns "linkedin.com". "check this out." contains a dot but fails the match because
            // of its spaces, and returns null.
            if (q.matches(Regex("^[a-z0-9][a-z0-9.\\-]+\\.[a-z]{2,}$"))) return q
        }
        return null
    }

    /**
     * US grouping regardless of device locale, shared by password counts and breach account
     * totals.
     */
    private fun fmt(n: Long) = NumberFormat.getInstance(Locale.US).format(n)
}
