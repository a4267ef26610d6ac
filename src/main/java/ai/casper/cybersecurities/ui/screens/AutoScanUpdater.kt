/*
 * Wraps AppViewModel as a (Boolean) -> Unit that passes each value to updateAutoScan.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.AppViewModel

private class AutoScanUpdater(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateAutoScan(enabled)
    }
}
