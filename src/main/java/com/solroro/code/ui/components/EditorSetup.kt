package com.solroro.code.ui.components

import android.graphics.Color

import io.github.rosemoe.sora.widget.schemes.EditorColorScheme
import io.github.rosemoe.sora.widget.schemes.SchemeDarcula

/**
 * Builds the default sora-editor color scheme that matches the Klix dark IDE theme.
 */
object EditorSetup {
    fun createColorScheme(): EditorColorScheme {
        // Starting from Darcula means any slot not overridden here keeps that scheme's color.
        val scheme = SchemeDarcula()
        scheme.setColor(EditorColorScheme.WHOLE_BACKGROUND, Color.parseColor("#14161B"))
        // The line-number gutter shares the background color so the two blend together.
        scheme.setColor(EditorColorScheme.LINE_NUMBER_BACKGROUND, Color.parseColor("#14161B"))
        scheme.setColor(EditorColorScheme.LINE_NUMBER, Color.parseColor("#4B5563"))
        scheme.setColor(EditorColorScheme.LINE_NUMBER_CURRENT, Color.parseColor("#93C5FD"))
        scheme.setColor(EditorColorScheme.CURRENT_LINE, Color.parseColor("#1E232B"))
        scheme.setColor(EditorColorScheme.SELECTION_INSERT, Color.parseColor("#3B82F6"))
        scheme.setColor(EditorColorScheme.SELECTION_HANDLE, Color.parseColor("#3B82F6"))
        scheme.setColor(EditorColorScheme.SELECTED_TEXT_BACKGROUND, Color.parseColor("#264F78"))
        return scheme
    }
}
