/*
 * Holds the weighted checks from one scan and derives from their severities a score from 0 to 100,
 * a letter grade and a one-line headline; each getter recomputes on every read.
 */
package ai.casper.cybersecurities.security

data class ScanReport(
    val checks: List<Check>,
    val scannedAt: Long
) {
    val score: Int
        get() {
            val total = checks.sumOf { it.weight }
            // A zero total weight, as from an empty list, gives a full score of 100.
            if (total == 0) return 100
            val earned = checks.sumOf {
                when (it.severity) {
                    Severity.GOOD -> it.weight
                    Severity.WARN -> it.weight / 2
                    Severity.RISK -> 0
                }
            }
            // Integer division rounds down: a GOOD check of weight 3 plus a WARN check of weight 3
            // earns 3 + 1 = 4 of 6, so 400 / 6 gives 66.
            return (earned * 100) / total
        }

    val risks: List<Check> get() = checks.filter { it.severity == Severity.RISK }
    val warnings: List<Check> get() = checks.filter { it.severity == Severity.WARN }

    val grade: String
        get() = when {
            score >= 90 -> "A"
            score >= 80 -> "B"
            score >= 70 -> "C"
            score >= 55 -> "D"
            else -> "F"
        }

    val headline: String
        get() = when {
            // Risks take precedence, so warnings appear in the headline only when there are no
            // risks.
            risks.isNotEmpty() -> "${risks.size} critical issue${if (risks.size == 1) "" else "s"} found"
            warnings.isNotEmpty() -> "${warnings.size} thing${if (warnings.size == 1) "" else "s"} to tighten up"
            else -> "No threats detected"
        }
}
