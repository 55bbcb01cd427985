/*
 * Describes a tagged path, its directory flag and an optional Uri, split on '/'.
 */
package com.solroro.code.data.agent.session

import android.net.Uri

data class TaggedFileItem(
    val path: String,
    val isDirectory: Boolean,
    val uri: Uri? = null
) {
    fun getFileName(): String = path.substringAfterLast('/')
    /**
     * A path with no '/' has an empty parent.
     */
    fun getParentPath(): String = path.substringBeforeLast('/', "")
}
