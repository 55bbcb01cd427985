/*
 * Lists the distinct states the agent harness can be in.
 */
package com.solroro.code.data.agent.harness

enum class HarnessStatus {
    IDLE,
    THINKING,
    AWAITING_APPROVAL,
    EXECUTING_TOOL,
    COMPLETED,
    ERROR
}
