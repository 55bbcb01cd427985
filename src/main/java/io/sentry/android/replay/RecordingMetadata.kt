// Stands in for a class that no served Sentry version (sentry-android-replay 8.60.0 and earlier)
// has: it holds the four values applyRecordingMetadata reads.
package io.sentry.android.replay

import io.sentry.protocol.SdkVersion

data class RecordingMetadata(
    val release: String? = null,
    val environment: String? = null,
    val dist: String? = null,
    val sdkVersion: SdkVersion? = null
)
