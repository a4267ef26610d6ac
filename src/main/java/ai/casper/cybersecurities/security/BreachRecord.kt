/*
 * Holds one breach's name, domain, date, affected account count, exposed data classes and
 * description.
 */
package ai.casper.cybersecurities.security

data class BreachRecord(
    val name: String,
    val domain: String,
    val date: String,
    val accounts: Long,
    val dataClasses: List<String>,
    val description: String,
)
