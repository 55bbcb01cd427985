/*
 * Wraps the Sentry SDK to tag the global scope with device, AI and workspace details, log
 * breadcrumbs, capture exceptions and time operations as spans. measureSpan attaches to any active
 * span or starts a new transaction. On failure it calls recordError and then rethrows. In its
 * finally block it records the duration, finishes the span and adds a warning breadcrumb for runs
 * over 500 ms. recordAgentStep and recordSandboxCommand format their arguments into
 * recordBreadcrumb calls, which drop null data values. Tags set through configureScope stay on
 * later events, while recordError's extras stay within its withScope block.
 */
package com.solroro.code.data.telemetry

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SpanStatus

object KlixTelemetry {
    private const val TAG = "KlixTelemetry"

    /**
     * Fetches runtime device metrics, hardware environment conditions, and initializes
     * global environment metadata context in Sentry.
     */
    fun initEnvironmentMetadata(context: Context) {
        // Any exception from the service lookup or the scope setup is swallowed, so the caller
        // continues without these tags.
        try {
            val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            actManager?.getMemoryInfo(memInfo)

            // Long division by 1,048,576 truncates to whole megabytes. For example, 3,221,225,472
            // bytes gives 3072 MB, which is under 4096 and is tagged low_ram. If the
            // ActivityManager is null, memInfo keeps its default zeros and both values are 0.
            val totalRamMb = memInfo.totalMem / (1024 * 1024)
            val availRamMb = memInfo.availMem / (1024 * 1024)

            Sentry.configureScope { scope ->
                // Common device/env tags
                scope.setTag("device_model", Build.MODEL)
                scope.setTag("device_manufacturer", Build.MANUFACTURER)
                scope.setTag("android_api", Build.VERSION.SDK_INT.toString())
                // Only the first supported ABI is tagged, and an empty array yields "unknown".
                scope.setTag("cpu_abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown")
                scope.setTag("ram_tier", if (totalRamMb < 4096) "low_ram" else "standard_ram")

                // Memory details as extras
                scope.setExtra("ram_total_mb", totalRamMb.toString())
                scope.setExtra("ram_available_mb", availRamMb.toString())
                scope.setExtra("is_low_ram_device", memInfo.lowMemory.toString())
            }
        } catch (_: Exception) {
            // Errors are ignored
        }
    }

    /**
     * Tags the active AI provider and model in Sentry.
     */
    fun setAiContext(provider: String, model: String) {
        Sentry.configureScope { scope ->
            scope.setTag("ai_provider", provider)
            scope.setTag("ai_model", model)
        }
    }

    /**
     * Configures current workspace directory/file context in Sentry.
     */
    fun setWorkspaceContext(workspacePath: String, fileCount: Int = 0) {
        Sentry.configureScope { scope ->
            scope.setTag("workspace_type", if (workspacePath.startsWith("/workspace")) "sandbox" else "storage")
            scope.setExtra("workspace_file_count", fileCount.toString())
        }
    }

    /**
     * Adds a telemetry breadcrumb, acting as the user/system interaction flight log.
     */
    fun recordBreadcrumb(
        category: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
        level: SentryLevel = SentryLevel.INFO
    ) {
        val breadcrumb = Breadcrumb().apply {
            this.category = category
            this.message = message
            this.level = level
            // Null values are skipped, so a key whose value is null never appears in the
            // breadcrumb data.
            data.forEach { (key, value) ->
                if (value != null) {
                    setData(key, value)
                }
            }
        }
        Sentry.addBreadcrumb(breadcrumb)
    }

    /**
     * Measures execution speed and jitter of a heavy operation by wrapping a performance span.
     */
    inline fun <T> measureSpan(
        operation: String,
        description: String,
        extraData: Map<String, Any?> = emptyMap(),
        block: () -> T
    ): T {
        val startTime = SystemClock.elapsedRealtime()
        // Capture existing active span so nested operations attach properly as children
        val currentSpan = Sentry.getSpan()
        // When a span is already active, the new one becomes its child, which keeps inner work
        // inside the outer trace; otherwise a new transaction is the root.
        var activeTrace = currentSpan?.startChild(operation, description) ?: Sentry.startTransaction(operation, description)

        // Append metadata
        extraData.forEach { (key, value) ->
            if (value != null) {
                activeTrace?.setData(key, value)
            }
        }

        try {
            val result = block()
            activeTrace?.status = SpanStatus.OK
            return result
        } catch (t: Throwable) {
            activeTrace?.status = SpanStatus.INTERNAL_ERROR
            recordError(t, "Error during operation: $description", extraData)
            throw t // Pass exception to original caller
        } finally {
            // This block runs on success and on failure, so the duration is always recorded and
            // finish is called once. For example, 620 ms adds a WARNING breadcrumb, while exactly
            // 500 ms does not.
            val elapsedMs = SystemClock.elapsedRealtime() - startTime
            activeTrace?.setData("duration_ms", elapsedMs)
            activeTrace?.finish()

            // Detect slowdowns and log to breadcrumbs if it surpasses 500ms
            if (elapsedMs > 500) {
                recordBreadcrumb(
                    category = "performance.jitter",
                    message = "Slow operation detected: $description took ${elapsedMs}ms",
                    data = mapOf("duration_ms" to elapsedMs, "op" to operation),
                    level = SentryLevel.WARNING
                )
            }
        }
    }

    /**
     * Captures an exception in Sentry with an optional context message and metadata extras.
     */
    fun recordError(
        throwable: Throwable,
        contextMessage: String? = null,
        metadata: Map<String, Any?> = emptyMap()
    ) {
        Sentry.withScope { scope ->
            contextMessage?.takeIf { it.isNotBlank() }?.let {
                scope.setExtra("context_message", it)
            }
            metadata.forEach { (key, value) ->
                if (value != null) {
                    scope.setExtra(key, value.toString())
                }
            }
            // Capturing inside withScope keeps these extras on this event only, so they don't
            // carry over to later events.
            Sentry.captureException(throwable)
        }
    }

    // Records an agent turn as a breadcrumb.
    fun recordAgentStep(turn: Int, toolName: String?, model: String, durationMs: Long, isSuccess: Boolean) {
        // A null toolName reads "direct_response" in the message but "none" in the data map.
        recordBreadcrumb(
            category = "agent.step",
            message = "Agent turn $turn tool: ${toolName ?: "direct_response"} (success: $isSuccess, ${durationMs}ms)",
            data = mapOf(
                "turn" to turn,
                "tool" to (toolName ?: "none"),
                "model" to model,
                "duration_ms" to durationMs,
                "is_success" to isSuccess
            )
        )
    }

    fun recordSandboxCommand(command: String, exitCode: Int, durationMs: Long) {
        recordBreadcrumb(
            category = "sandbox.command",
            message = "Exec: ${if (command.length > 80) command.take(80) + "..." else command} (exit: $exitCode, ${durationMs}ms)",
            data = mapOf("exit_code" to exitCode, "duration_ms" to durationMs),
            level = if (exitCode != 0) SentryLevel.WARNING else SentryLevel.INFO
        )
    }
}
