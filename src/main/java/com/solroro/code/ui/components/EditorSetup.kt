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
        // Color slot ids are EditorColorScheme ids
        scheme.setColor(4, Color.parseColor("#14161B"))
        // Slots 4 and 3 share one color so those two areas blend together.
        scheme.setColor(3, Color.parseColor("#14161B"))
        scheme.setColor(2, Color.parseColor("#4B5563"))
        scheme.setColor(45, Color.parseColor("#93C5FD"))
        scheme.setColor(9, Color.parseColor("#1E232B"))
        scheme.setColor(7, Color.parseColor("#3B82F6"))
        scheme.setColor(8, Color.parseColor("#3B82F6"))
        scheme.setColor(6, Color.parseColor("#264F78"))
        return scheme
    }
}
