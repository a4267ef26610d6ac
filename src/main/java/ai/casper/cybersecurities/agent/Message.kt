package ai.casper.cybersecurities.agent

import ai.casper.cybersecurities.security.Severity

/** A single conversation turn. */
data class Message(
    val author: Author,
    val text: String,
    val timestamp: Long,
    /** Optional severity attached to the message. */
    val tone: Severity? = null,
    /** True while the message is still a placeholder. */
    val pending: Boolean = false,
)
