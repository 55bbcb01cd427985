package com.solroro.code.ui.components

import android.content.Context

import io.github.rosemoe.sora.langs.textmate.TextMateLanguage
import io.github.rosemoe.sora.langs.textmate.registry.FileProviderRegistry
import io.github.rosemoe.sora.langs.textmate.registry.provider.AssetsFileResolver

/**
 * Helper for Sora Editor TextMate integration.
 *
 * TextMate language support requires a FileProviderRegistry to resolve grammar
 * file paths. This utility registers an AssetsFileResolver over the app's assets.
 */
object TextMateHelper {

    private var isInitialized = false

    /**
     * Initialise the FileProviderRegistry so TextMate grammars can be resolved
     * from the app's assets. Safe to call multiple times — only runs once.
     */
    fun init(context: Context) {
        if (isInitialized) return
        try {
            val resolver = AssetsFileResolver(context.assets)
            FileProviderRegistry.getInstance().addFileProvider(resolver)
            // Set only after the provider is registered, so a failed init is retried on the next
            // call.
            isInitialized = true
        } catch (_: Exception) {
            // If init fails, TextMate languages will return null and the editor
            // will fall back to plain text — app still functions.
        }
    }

    /**
     * Selects the appropriate TextMate language for the given file extension.
     * Returns null for unsupported/unknown extensions (editor shows plain text).
     */
    fun getLanguageForExtension(extension: String): TextMateLanguage? {
        // Matching ignores case, so "KT" and "kt" both map to source.kotlin.
        val scopeName = when (extension.lowercase()) {
            "kt", "kts" -> "source.kotlin"
            "js", "jsx" -> "source.js"
            "ts", "tsx" -> "source.ts"
            "json" -> "source.json"
            "html" -> "text.html.basic"
            "css" -> "source.css"
            "py" -> "source.python"
            "sh", "bash" -> "source.shell"
            "xml" -> "text.xml"
            "md", "markdown" -> "text.html.markdown"
            else -> null
        }
        // Unknown extensions return before any grammar lookup is attempted.
        if (scopeName == null) return null
        return try {
            // Each call creates a new language instance, so two editors never share one.
            TextMateLanguage.create(scopeName, true)
        } catch (_: Exception) {
            // If the grammar isn't available, return null (plain text fallback)
            null
        }
    }
}
