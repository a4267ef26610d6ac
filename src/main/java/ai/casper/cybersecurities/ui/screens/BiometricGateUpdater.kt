package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.AppViewModel

private class BiometricGateUpdater(private val viewModel: AppViewModel) :
    Function1<Boolean, Unit> {
    /**
     * Passes the Boolean unchanged to updateBiometricGate; nothing is stored here.
     */
    override fun invoke(it: Boolean) {
        viewModel.updateBiometricGate(it)
    }
}
