/*
 * A password check ends as Clean, as Pwned with a count, or as Failed with a reason.
 */
package ai.casper.cybersecurities.security

sealed interface PasswordVerdict {
    data object Clean : PasswordVerdict
    data class Pwned(val count: Long) : PasswordVerdict
    data class Failed(val reason: String) : PasswordVerdict
}
