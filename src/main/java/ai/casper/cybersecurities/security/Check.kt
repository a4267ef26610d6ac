package ai.casper.cybersecurities.security

/** One finding from the device scan. */
data class Check(
    val id: String,
    val title: String,
    val detail: String,
    val severity: Severity,
    /** How the user could fix it, written plainly. Null when no action is suggested. */
    val fix: String? = null,
    val weight: Int = 10,
)
