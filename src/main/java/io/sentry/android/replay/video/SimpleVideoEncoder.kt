package io.sentry.android.replay.video

import android.os.Build
import io.sentry.android.replay.util.SystemProperties

/**
 * 100000 microseconds, so each wait is 100 ms.
 */
private const val TIMEOUT_USEC = 100000L

// Maximum number of consecutive stalled iterations while waiting for end of stream.
private const val MAX_EOS_STALL_ITERATIONS = 10

/**
 * Any single match forces software canvas rendering; goldfish and ranchu are emulator hardware
 * names.
 */
internal fun shouldUseSoftwareCanvas(): Boolean {
    // Devices, SoCs and emulators on which software canvas rendering is forced
    return Build.MANUFACTURER.contains("xiaomi", ignoreCase = true) ||
        Build.MANUFACTURER.contains("motorola", ignoreCase = true) ||
        SystemProperties.get(SystemProperties.Property.SOC_MANUFACTURER)
            .equals("spreadtrum", ignoreCase = true) ||
        SystemProperties.get(SystemProperties.Property.SOC_MANUFACTURER)
            .equals("unisoc", ignoreCase = true) ||
        Build.HARDWARE.contains("goldfish", ignoreCase = true) ||
        Build.HARDWARE.contains("ranchu", ignoreCase = true)
}
