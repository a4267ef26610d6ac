/*
 * Carries either the signed-in Account or a user-facing error message.
 */
package ai.casper.cybersecurities.data

sealed interface AuthResult {
    data class Ok(val account: Account) : AuthResult
    data class Error(val message: String) : AuthResult
}
