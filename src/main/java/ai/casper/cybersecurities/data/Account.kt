package ai.casper.cybersecurities.data

/** The single local account stored on this device. */
data class Account(
    val name: String,
    val email: String,
    /** When the account was created. */
    val createdAt: Long,
)
