/*
 * Runs ten independent device checks in a fixed order and bundles their Check results with the
 * caller's timestamp into a ScanReport. Each private check reads one system source (keyguard,
 * biometric manager, global or system settings, file paths, build properties or connectivity) and
 * maps it to a Severity, user-facing text, an optional fix and a weight. Failed reads are caught
 * with runCatching and turned into a default verdict, so one unreadable setting does not abort the
 * scan. The object keeps no state between calls, and now is the only input shared across checks,
 * used by the patch check and the report.
 */
package ai.casper.cybersecurities.security

import android.app.KeyguardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import androidx.biometric.BiometricManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Reads the local device for classic security hygiene problems.
 */
object DeviceScanner {

    /**
     * The list order here is the order of checks in the report, and now is passed in instead of
     * read from the clock so patch age is measured against the caller's time.
     */
    fun scan(ctx: Context, now: Long): ScanReport {
        return ScanReport(
            listOf(
                screenLock(ctx),
                biometrics(ctx),
                developerOptions(ctx),
                usbDebugging(ctx),
                playProtect(ctx),
                rootStatus(),
                patchLevel(now),
                osVersion(),
                vpnStatus(ctx),
                lockTimeout(ctx),
            ),
            now,
        )
    }

    /**
     * Returns null when the setting is absent or the read throws, so each caller decides how
     * absence counts: the developer and USB checks compare with 1 and so treat null as off, while
     * the app-scanning check treats null as on.
     */
    private fun globalInt(ctx: Context, key: String): Int? = runCatching {
        Settings.Global.getInt(ctx.contentResolver, key)
    }.getOrNull()

    /**
     * Weighted 25, the highest weight of any check here.
     */
    private fun screenLock(ctx: Context): Check {
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val secure = km.isDeviceSecure
        return Check(
            "screen_lock", "Screen lock",
            if (secure) "A PIN, pattern or password is protecting this device."
            else "Anyone who picks up this phone can open everything on it.",
            if (secure) Severity.GOOD else Severity.RISK,
            if (secure) null else "Settings > Security > Screen lock. Choose a 6-digit PIN or longer.",
            weight = 25,
        )
    }

    private fun biometrics(ctx: Context): Check {
        val bm = BiometricManager.from(ctx)
        val strong = BiometricManager.Authenticators.BIOMETRIC_STRONG
        // Only BIOMETRIC_STRONG is asked for, so any status other than success or none-enrolled
        // (no hardware, unavailable, unsupported and so on) falls to the else branch with its
        // weight cut to 5.
        return when (bm.canAuthenticate(strong)) {
            BiometricManager.BIOMETRIC_SUCCESS -> Check(
                "biometrics", "Biometric unlock",
                "Strong biometrics are enrolled and ready to guard your passkeys.",
                Severity.GOOD, weight = 10,
            )
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Check(
                "biometrics", "Biometric unlock",
                "Your phone supports fingerprint or face unlock, but nothing is enrolled.",
                Severity.WARN,
                "Settings > Security > Fingerprint. It makes strong passwords painless.",
                weight = 10,
            )
            else -> Check(
                "biometrics", "Biometric unlock",
                "No strong biometric hardware available on this device.",
                Severity.WARN, weight = 5,
            )
        }
    }

    private fun developerOptions(ctx: Context): Check {
        // An unreadable setting gives null, and null == 1 is false, so it reports as off and GOOD.
        val on = globalInt(ctx, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1
        return Check(
            "dev_options", "Developer options",
            if (on) "Developer options are switched on. That widens the attack surface."
            else "Developer options are off, as they should be for daily use.",
            if (on) Severity.WARN else Severity.GOOD,
            if (on) "Settings > System > Developer options, then turn the toggle off." else null,
            weight = 10,
        )
    }

    private fun usbDebugging(ctx: Context): Check {
        val on = globalInt(ctx, Settings.Global.ADB_ENABLED) == 1
        return Check(
            "adb", "USB debugging",
            if (on) "USB debugging is ON. A malicious cable or computer could read this device."
            else "USB debugging is off.",
            if (on) Severity.RISK else Severity.GOOD,
            if (on) "Settings > Developer options > USB debugging, and switch it off when you're done testing."
            else null,
            weight = 15,
        )
    }

    private fun playProtect(ctx: Context): Check {
        // A null value means the setting is missing or unreadable and counts as enabled, so only
        // an explicit value other than 1, such as 0, reports RISK.
        val v = globalInt(ctx, "package_verifier_enable")
        val on = v == null || v == 1
        return Check(
            "verify_apps", "App scanning",
            if (on) "The system verifies apps before they install."
            else "App verification is disabled — malicious installs won't be caught.",
            if (on) Severity.GOOD else Severity.RISK,
            if (on) null else "Play Store > Play Protect > turn scanning back on.",
            weight = 15,
        )
    }

    private fun rootStatus(): Check {
        val suPaths = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su",
        )
        // A path whose check throws counts as not found, and any() stops at the first path that
        // exists.
        val suFound = suPaths.any { runCatching { File(it).exists() }.getOrDefault(false) }
        // TAGS can be null, and the safe call plus == true turns that into false.
        val testKeys = Build.TAGS?.contains("test-keys") == true
        val magisk = runCatching {
            File("/sbin/.magisk").exists() || File("/data/adb/magisk").exists()
        }.getOrDefault(false)
        // Any one of the three signals is enough to mark the device rooted.
        val rooted = suFound || testKeys || magisk
        return Check(
            "root", "Device integrity",
            if (rooted) "Signs of rooting detected. Root breaks the sandbox every other protection relies on."
            else "No signs of rooting or tampering. The security sandbox is intact.",
            if (rooted) Severity.RISK else Severity.GOOD,
            if (rooted) "Unrooted stock firmware is the only way to restore the guarantees." else null,
            weight = 20,
        )
    }

    private fun patchLevel(now: Long): Check {
        val patch = Build.VERSION.SECURITY_PATCH
        // An unparsable patch string skips the age logic and returns a WARN with weight 5.
        val date = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(patch) }.getOrNull()
            ?: return Check("patch", "Security patch", "Patch level could not be read.", Severity.WARN, weight = 5)
        // Example: a patch 200 days before now gives ageDays 200 and months 6 by integer division,
        // which lands in the WARN branch; a patch date after now gives a negative age and reads as
        // up to date.
        val ageDays = TimeUnit.MILLISECONDS.toDays(now - date.time)
        val months = ageDays / 30
        // Up to 120 days is GOOD, 121 to 365 is WARN, anything older is RISK, and every branch
        // keeps weight 15.
        return when {
            ageDays <= 120 -> Check(
                "patch", "Security patch", "Patched $patch — up to date.", Severity.GOOD, weight = 15,
            )
            ageDays <= 365 -> Check(
                "patch", "Security patch",
                "Last patched $patch, about $months months ago. Known holes may be unfixed.",
                Severity.WARN, "Settings > System > System update.", weight = 15,
            )
            else -> Check(
                "patch", "Security patch",
                "Last patched $patch — over a year old. This device has publicly known vulnerabilities.",
                Severity.RISK,
                "Settings > System > System update. If none is offered, the device is out of support.",
                weight = 15,
            )
        }
    }

    private fun osVersion(): Check {
        val sdk = Build.VERSION.SDK_INT
        // SDK 33 and above is GOOD, 30 to 32 is WARN, and anything below 30 is RISK.
        return when {
            sdk >= 33 -> Check(
                "os", "Android version",
                "Android ${Build.VERSION.RELEASE} — still receiving updates.",
                Severity.GOOD, weight = 10,
            )
            sdk >= 30 -> Check(
                "os", "Android version",
                "Android ${Build.VERSION.RELEASE} — nearing end of support.",
                Severity.WARN, "Upgrade when your device offers it.", weight = 10,
            )
            else -> Check(
                "os", "Android version",
                "Android ${Build.VERSION.RELEASE} — no longer receiving security updates.",
                Severity.RISK, "This device should be replaced for anything sensitive.", weight = 10,
            )
        }
    }

    private fun vpnStatus(ctx: Context): Check {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The capabilities come back null when there is no active network or the call throws, and
        // then both flags below are false, so the check falls to the last branch and reports GOOD.
        val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
        val vpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        return Check(
            "vpn", "Network",
            when {
                vpn -> "Traffic is running through a VPN tunnel."
                wifi -> "On Wi-Fi with no VPN. Fine at home; risky on public hotspots."
                else -> "On mobile data. Harder to intercept than open Wi-Fi."
            },
            if (vpn || !wifi) Severity.GOOD else Severity.WARN,
            if (!vpn && wifi) "Use a trusted VPN on café, airport or hotel Wi-Fi." else null,
            weight = 5,
        )
    }

    private fun lockTimeout(ctx: Context): Check {
        // The timeout is read in milliseconds, and an unreadable value returns a WARN with weight
        // 5.
        val ms = runCatching {
            Settings.System.getInt(ctx.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        }.getOrNull() ?: return Check(
            "timeout", "Auto-lock", "Could not read the screen timeout.", Severity.WARN, weight = 5,
        )
        // Integer division truncates, so 90500 ms becomes 90 s.
        val seconds = ms / 1000
        return when {
            // Non-positive or huge values mean the screen never times out.
            ms <= 0 || ms >= 1073741823 -> Check(
                "timeout", "Auto-lock",
                "The screen never turns off on its own. An unattended phone stays wide open.",
                Severity.RISK, "Settings > Display > Screen timeout — pick 1 minute.", weight = 5,
            )
            // The 60-second bound is inclusive, so 60000 ms reads "60s" and GOOD.
            seconds <= 60 -> Check(
                "timeout", "Auto-lock", "Screen locks after ${seconds}s of inactivity.",
                Severity.GOOD, weight = 5,
            )
            // Covers 61 to 300 seconds; 120000 ms gives 120 s, shown as "2 min".
            seconds <= 300 -> Check(
                "timeout", "Auto-lock",
                "Screen locks after ${humanDuration(seconds)}. A shoulder-surfer has a window.",
                Severity.WARN, "Settings > Display > Screen timeout — 1 minute is plenty.", weight = 5,
            )
            else -> Check(
                "timeout", "Auto-lock",
                "Screen stays awake for ${humanDuration(seconds)}. That's a long time unattended.",
                Severity.RISK, "Settings > Display > Screen timeout.", weight = 5,
            )
        }
    }

    /**
     * Picks the largest unit that fits at least once and truncates, so 90 becomes "1 min" and 5400
     * becomes "1 h".
     */
    private fun humanDuration(secs: Int) = when {
        secs < 60 -> "${secs}s"
        secs < 3600 -> "${secs / 60} min"
        secs < 86400 -> "${secs / 3600} h"
        else -> "${secs / 86400} days"
    }
}
