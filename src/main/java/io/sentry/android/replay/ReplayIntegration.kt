/*
 * Sets release, environment, dist and sdk on a replay event from the given recording metadata, or,
 * when it is null, from values persisted as JSON files through PersistingOptionsObserver.
 */
package io.sentry.android.replay

import io.sentry.SentryOptions
import io.sentry.SentryReplayEvent
import io.sentry.cache.PersistingOptionsObserver

internal fun SentryReplayEvent.applyRecordingMetadata(
    metadata: RecordingMetadata?,
    options: SentryOptions,
) {
    if (metadata != null) {
        release = metadata.release
        environment = metadata.environment
        dist = metadata.dist

        // The metadata's version wins, then the session-replay option, then the general SDK
        // option.
        val sdkVersion = metadata.sdkVersion ?: options.sessionReplay.sdkVersion ?: options.sdkVersion
        sdk = sdkVersion
    } else {
        release = PersistingOptionsObserver.read(options, "release.json", String::class.java)
        environment =
            PersistingOptionsObserver.read(options, "environment.json", String::class.java)

        dist = PersistingOptionsObserver.read(options, "dist.json", String::class.java)

        val sdkVersion = options.sessionReplay.sdkVersion ?: options.sdkVersion
        sdk = sdkVersion
    }
}
