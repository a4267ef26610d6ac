package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.AppViewModel

private class HapticsUpdater(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    /**
     * Passes the Boolean unchanged to updateHaptics; nothing is stored here.
     */
    override fun invoke(enabled: Boolean) {
        viewModel.updateHaptics(enabled)
    }
}
