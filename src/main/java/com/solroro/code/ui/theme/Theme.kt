/*
 * Defines the app's fixed palette, a font family and one Material 3 dark color scheme; KlixTheme
 * hands that scheme to MaterialTheme, so every composable inside it reads these colors through
 * MaterialTheme.colorScheme.
 */
package com.solroro.code.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.solroro.code.R

val accentPrimary = Color(0xFF34D399)
val accentSecondary = Color(0xFF60A5FA)
val accentWarning = Color(0xFFF59E0B)
val accentError = Color(0xFFF87171)
val darkBg = Color(0xFF14171C)
val darkBorder = Color(0xFF2C323D)
val darkSurface = Color(0xFF1A1E25)
val darkSurfaceVariant = Color(0xFF1E232B)
/**
 * Same value as darkSurfaceVariant, but a separate val, so changing one leaves the other as it is.
 */
val tabActiveBg = Color(0xFF1E232B)
val tabInactiveBg = Color(0xFF14171C)
val textPrimary = Color(0xFFE6E8EB)
val textSecondary = Color(0xFFAAAAAA)
val textMuted = Color(0xFF6B7280)

val BodoniModa: FontFamily = FontFamily(Font(R.font.bodoni_moda))

/**
 * Roles not set here keep darkColorScheme's defaults; each on-color is the text color drawn on the
 * fill it pairs with.
 */
private val KlixColorScheme = darkColorScheme(
    primary = accentPrimary,
    onPrimary = darkBg,
    secondary = accentSecondary,
    onSecondary = darkBg,
    tertiary = accentWarning,
    error = accentError,
    background = darkBg,
    onBackground = textPrimary,
    surface = darkSurface,
    onSurface = textPrimary,
    surfaceVariant = darkSurfaceVariant,
    onSurfaceVariant = textSecondary,
    outline = darkBorder,
)

@Composable
fun KlixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = KlixColorScheme, content = content)
}
