/*
 * Flattens a file tree into a list of items with slash-joined relative paths, each item placed
 * before its own children.
 */
package com.solroro.code.data.agent.session

import com.solroro.code.data.model.FileNode

fun flattenFileTree(root: FileNode?, basePath: String = ""): List<TaggedFileItem> {
    // The root node itself is never added. With an empty basePath, a directory "src" containing
    // "A.kt" gives "src" and then "src/A.kt".
    if (root == null) return emptyList()
    val result = mutableListOf<TaggedFileItem>()

    fun traverse(node: FileNode, path: String) {
        node.children.forEach { child ->
            val currentPath = if (path.isEmpty()) child.name else "$path/${child.name}"
            result.add(TaggedFileItem(currentPath, child.isDirectory, child.uri))
            if (child.isDirectory) {
                traverse(child, currentPath)
            }
        }
    }

    traverse(root, basePath)
    return result
}
