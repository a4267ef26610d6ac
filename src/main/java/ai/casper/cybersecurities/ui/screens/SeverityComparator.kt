/*
 * Sorts Check values by severity rank alone, so two checks with the same severity compare as
 * equal.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.security.Check
import ai.casper.cybersecurities.security.Severity
import java.util.Comparator

// Orders checks so that risks come first, then warnings, then passing checks.
class SeverityComparator : Comparator<Check> {
    /**
     * Each severity maps to a rank: RISK 0, WARN 1, GOOD 2. For example, RISK against GOOD gives
     * compareValues(0, 2) < 0, which puts RISK first.
     */
    override fun compare(a: Check, b: Check): Int =
        compareValues(
            when (a.severity) {
                Severity.RISK -> 0
                Severity.WARN -> 1
                Severity.GOOD -> 2
            },
            when (b.severity) {
                Severity.RISK -> 0
                Severity.WARN -> 1
                Severity.GOOD -> 2
            },
        )
}
