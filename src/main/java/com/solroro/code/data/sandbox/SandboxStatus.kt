/*
 * Enumerates five sandbox states: not installed, downloading, extracting, ready and error.
 */
package com.solroro.code.data.sandbox

enum class SandboxStatus {
    NOT_INSTALLED,
    DOWNLOADING,
    EXTRACTING,
    READY,
    ERROR
}
