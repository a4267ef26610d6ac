// Stand-in for the three servers this machine cannot reach: the Pwned Passwords range API, the
// Have I Been Pwned breach catalogue and the chat-completion model. One local HTTP server answers
// all three from stubs/leaked-passwords.txt, stubs/breaches.json and the request itself.
package ai.casper.cybersecurities.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port

    override fun close() {
        server.stop(0)
    }

    companion object {
        private val random = SecureRandom()

        /** Starts the server and points the app at it through the system properties below. */
        fun start(): StandInServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/range/") { ex -> handle(ex, "GET") { range(it) } }
            server.createContext("/api/v3/breaches") { ex -> handle(ex, "GET") { breaches() } }
            server.createContext("/openai/v1/chat/completions") { ex -> handle(ex, "POST") { chat(it) } }
            server.start()
            val base = "http://127.0.0.1:${server.address.port}"
            System.setProperty("casper.range.url", "$base/range/")
            System.setProperty("casper.breaches.url", "$base/api/v3/breaches")
            System.setProperty("casper.llm.url", "$base/openai/v1/chat/completions")
            return StandInServer(server)
        }

        private class Reply(val status: Int, val type: String, val body: String)

        private fun dataFile(name: String) = File(System.getProperty("user.dir"), "stubs/$name")

        private fun handle(ex: HttpExchange, method: String, answer: (HttpExchange) -> Reply) {
            ex.use {
                val reply = try {
                    if (ex.requestMethod != method) failure(405, "Use $method.") else answer(ex)
                } catch (e: Exception) {
                    failure(500, e.toString())
                }
                val bytes = reply.body.toByteArray()
                ex.responseHeaders.set("Content-Type", reply.type)
                // -1 tells the JDK server there is no body at all.
                ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }

        private fun failure(status: Int, message: String) = Reply(
            status, "application/json; charset=utf-8",
            JSONObject().put("error", JSONObject().put("message", message)).toString(),
        )

        private fun sha1Hex(s: String): String =
            MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
                .joinToString("") { "%02X".format(it) }

        /** Pwned Passwords range API: every leaked hash under the 5-hex prefix, as SUFFIX:COUNT. */
        private fun range(ex: HttpExchange): Reply {
            val prefix = ex.requestURI.path.removePrefix("/range/").uppercase()
            if (!prefix.matches(Regex("[0-9A-F]{5}"))) {
                return Reply(400, "text/plain", "The hash prefix was not in a valid format")
            }
            val lines = dataFile("leaked-passwords.txt").readLines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { line ->
                    // The count follows the last colon, so a password may itself hold colons.
                    val cut = line.lastIndexOf(':')
                    val count = line.substring(cut + 1).trim().toLongOrNull() ?: return@mapNotNull null
                    val hash = sha1Hex(line.substring(0, cut))
                    if (hash.startsWith(prefix)) hash.drop(5) to count else null
                }
                .toMutableList()
            // Padding lines carry count 0, so their number says nothing about the real matches.
            if (ex.requestHeaders.getFirst("Add-Padding").equals("true", ignoreCase = true)) {
                // Only four to eight padding lines are added here, while the real Pwned Passwords
                // API pads each padded response to between 800 and 1,000 lines.
                repeat(4 + random.nextInt(5)) {
                    val suffix = (1..35).map { "0123456789ABCDEF"[random.nextInt(16)] }.joinToString("")
                    lines += suffix to 0L
                }
            }
            val body = lines.sortedBy { it.first }.joinToString("") { "${it.first}:${it.second}\r\n" }
            return Reply(200, "text/plain", body)
        }

        /** Breach catalogue: the data file as it stands. */
        private fun breaches(): Reply =
            Reply(200, "application/json; charset=utf-8", dataFile("breaches.json").readText())

        private class Check(val title: String, val severity: String, val detail: String)

        /** Chat model: answers from the question and the scan lines in the system prompt. */
        private fun chat(ex: HttpExchange): Reply {
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
            // Any non-blank bearer token is accepted in this stub, unlike the real chat-completion
            // service, which answers 401 for a key it does not know.
            if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) {
                return failure(401, "Invalid API Key")
            }
            val request = runCatching {
                JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            }.getOrNull() ?: return failure(400, "Body is not JSON.")
            val messages = request.optJSONArray("messages") ?: JSONArray()
            fun content(role: String): String? = (messages.length() - 1 downTo 0)
                .map { messages.getJSONObject(it) }
                .firstOrNull { it.optString("role") == role }
                ?.optString("content")
            val question = content("user")?.trim() ?: return failure(400, "No user message.")
            val system = content("system").orEmpty()

            val score = Regex("score (\\d+|\\?)/100").find(system)?.groupValues?.get(1) ?: "?"
            // Scan lines read "- Title: SEVERITY — detail".
            val checks = system.lines().filter { it.startsWith("- ") }.map { line ->
                val title = line.drop(2).substringBefore(": ")
                val rest = line.substringAfter(": ")
                Check(title, rest.substringBefore(" — ").trim(), rest.substringAfter(" — ", "").trim())
            }
            val flagged = checks.filter { it.severity == "RISK" } + checks.filter { it.severity == "WARN" }

            // No model runs here: the reply is built the same way every time from the question and
            // the scan lines, and sampling fields such as temperature in the request are ignored.
            val answer = buildString {
                append("You asked: \"$question\"\n\n")
                when {
                    checks.isEmpty() ->
                        append("No scan is available, so I can't say anything about this device yet.")
                    flagged.isEmpty() ->
                        append("Your device scores $score/100 and all ${checks.size} checks passed.")
                    else -> {
                        append("Your device scores $score/100. ")
                        append("${flagged.size} of ${checks.size} checks need attention:\n")
                        flagged.forEach { append("• ${it.title} (${it.severity}): ${it.detail}\n") }
                    }
                }
            }.trim()

            // The reply has no usage block of token counts, unlike a real chat-completion
            // response.
            val body = JSONObject()
                .put("id", "chatcmpl-" + UUID.randomUUID().toString().replace("-", ""))
                .put("object", "chat.completion")
                .put("created", System.currentTimeMillis() / 1000)
                .put("model", request.optString("model"))
                .put("choices", JSONArray().put(
                    JSONObject()
                        .put("index", 0)
                        .put("message", JSONObject().put("role", "assistant").put("content", answer))
                        .put("finish_reason", "stop"),
                ))
            return Reply(200, "application/json; charset=utf-8", body.toString())
        }
    }
}
