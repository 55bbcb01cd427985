/*
 * Pairs a project uri and name with a millisecond timestamp that defaults to creation time.
 */
package com.solroro.code.data.model

import android.net.Uri

data class ProjectItem(
    val uri: Uri,
    val name: String,
    val lastOpened: Long = System.currentTimeMillis()
)
