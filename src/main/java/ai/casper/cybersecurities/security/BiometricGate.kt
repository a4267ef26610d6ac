/*
 * Gates an action behind the system biometric or screen-lock prompt. available asks
 * BiometricManager whether the allowed authenticators can be used. authenticate calls it first and
 * reports failure at once if they can't; otherwise it shows a BiometricPrompt whose callback sends
 * success to onSuccess and non-cancel errors to onFailure.
 */
package ai.casper.cybersecurities.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Device biometric / device-credential gate. */
object BiometricGate {

    /**
     * Both strong biometrics and the device PIN, pattern or password are accepted, and the same
     * mask feeds the availability check and the prompt so the two agree.
     */
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun available(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Show the system prompt. Callbacks fire on the main thread. */
    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        // Reporting here keeps the caller from waiting on a prompt that the system would refuse to
        // show.
        if (!available(activity)) {
            onFailure("No screen lock or biometric is set up on this device.")
            return
        }
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                    onSuccess()

                // A cancel or negative-button tap reports nothing, so the caller gets neither
                // callback in that case; single rejected attempts are not overridden and also
                // reach neither callback.
                override fun onAuthenticationError(code: Int, err: CharSequence) {
                    // Cancelled / user-dismissed → no error message.
                    if (code != BiometricPrompt.ERROR_USER_CANCELED &&
                        code != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    ) onFailure(err.toString())
                }
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build(),
        )
    }
}
