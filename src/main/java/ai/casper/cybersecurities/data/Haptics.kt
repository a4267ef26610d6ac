/*
 * Gives short vibration feedback. vibrator uses VibratorManager on Android 12 and later and the
 * older service otherwise. Both tap paths return quietly when no vibrator exists or the device
 * cannot vibrate.
 */
package ai.casper.cybersecurities.data

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Short confirmation haptics: a single tap and a double tap. */
object Haptics {

    private fun vibrator(ctx: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        else
            @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    /** Single short tap. */
    fun tap(ctx: Context) = pulse(ctx, 18L, 90)

    /** Two short taps. */
    fun doubleTap(ctx: Context) {
        val v = vibrator(ctx) ?: return
        if (!v.hasVibrator()) return
        runCatching {
            // The timings alternate off and on: no delay, 16 ms on, 70 ms off, then 26 ms on, and
            // -1 plays the pattern once.
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 16, 70, 26), -1))
        }
    }

    private fun pulse(ctx: Context, ms: Long, amplitude: Int) {
        val v = vibrator(ctx) ?: return
        if (!v.hasVibrator()) return
        runCatching { v.vibrate(VibrationEffect.createOneShot(ms, amplitude)) }
    }
}
