/*
 * Wraps AppViewModel as a (Boolean) -> Unit that passes each value to updateAlerts.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.AppViewModel

private class AlertsUpdater(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateAlerts(enabled)
    }
}
