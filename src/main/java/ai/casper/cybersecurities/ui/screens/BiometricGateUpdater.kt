/*
 * Wraps AppViewModel as a (Boolean) -> Unit, forwarding every value unchanged to
 * updateBiometricGate.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.AppViewModel

private class BiometricGateUpdater(private val viewModel: AppViewModel) :
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateBiometricGate(enabled)
    }
}
