/*
 * Result of a breach search: the matched records, no match, or a failure reason.
 */
package ai.casper.cybersecurities.security

sealed interface BreachLookup {
    data class Found(val breaches: List<BreachRecord>) : BreachLookup
    data object None : BreachLookup
    data class Failed(val reason: String) : BreachLookup
}
