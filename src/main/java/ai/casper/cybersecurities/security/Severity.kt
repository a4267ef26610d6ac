/*
 * ScanReport credits a check's weight fully for GOOD, half for WARN and not at all for RISK.
 */
package ai.casper.cybersecurities.security

enum class Severity { GOOD, WARN, RISK }
