/*
 * Draws a single scrollable strip of keys above the code editor, for symbols that are awkward to
 * reach on a touch keyboard. Each key is a KeyItem with a label, a flag and a click lambda. Every
 * tap is sent to the shared EditorController. Tab inserts two spaces, the arrow keys call undo and
 * redo, and every other key inserts its own label text. The flag only changes how a key looks, not
 * what it does.
 */
package com.solroro.code.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.ui.theme.darkBorder
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.darkSurfaceVariant
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary

/**
 * Holds no state of its own apart from the scroll position, so the controller must outlive this
 * bar and stay the same across recompositions.
 */
@Composable
fun EditorAccessoryBar(controller: EditorController, modifier: Modifier = Modifier) {
    // The scroll state is remembered, so the strip keeps its horizontal offset when the bar
    // recomposes.
    val scrollState = rememberScrollState()
    // List order is display order, left to right. Only Tab, undo and redo pass true as the second
    // argument, and that flag picks the darker action styling below. The "\\" entry is a single
    // backslash character.
    val keys = listOf(
        KeyItem("Tab", true) { controller.insertText("  ") },
        KeyItem("↶", true) { controller.undo() },
        KeyItem("↷", true) { controller.redo() },
        KeyItem("0") { controller.insertText("0") },
        KeyItem("1") { controller.insertText("1") },
        KeyItem("2") { controller.insertText("2") },
        KeyItem("3") { controller.insertText("3") },
        KeyItem("4") { controller.insertText("4") },
        KeyItem("5") { controller.insertText("5") },
        KeyItem("6") { controller.insertText("6") },
        KeyItem("7") { controller.insertText("7") },
        KeyItem("8") { controller.insertText("8") },
        KeyItem("9") { controller.insertText("9") },
        KeyItem("(") { controller.insertText("(") },
        KeyItem(")") { controller.insertText(")") },
        KeyItem("{") { controller.insertText("{") },
        KeyItem("}") { controller.insertText("}") },
        KeyItem("[") { controller.insertText("[") },
        KeyItem("]") { controller.insertText("]") },
        KeyItem("<") { controller.insertText("<") },
        KeyItem(">") { controller.insertText(">") },
        KeyItem("=") { controller.insertText("=") },
        KeyItem(";") { controller.insertText(";") },
        KeyItem(":") { controller.insertText(":") },
        KeyItem("\"") { controller.insertText("\"") },
        KeyItem("'") { controller.insertText("'") },
        KeyItem("`") { controller.insertText("`") },
        KeyItem(",") { controller.insertText(",") },
        KeyItem(".") { controller.insertText(".") },
        KeyItem("+") { controller.insertText("+") },
        KeyItem("-") { controller.insertText("-") },
        KeyItem("*") { controller.insertText("*") },
        KeyItem("/") { controller.insertText("/") },
        KeyItem("!") { controller.insertText("!") },
        KeyItem("?") { controller.insertText("?") },
        KeyItem("&") { controller.insertText("&") },
        KeyItem("|") { controller.insertText("|") },
        KeyItem("$") { controller.insertText("$") },
        KeyItem("_") { controller.insertText("_") },
        KeyItem("@") { controller.insertText("@") },
        KeyItem("#") { controller.insertText("#") },
        KeyItem("%") { controller.insertText("%") },
        KeyItem("\\") { controller.insertText("\\") },
        KeyItem("~") { controller.insertText("~") }
    )
    // The bar is 38dp tall with 4dp of vertical padding on each side, so each key fills 30dp. The
    // padding comes after horizontalScroll, so it sits inside the scrolling content and the first
    // and last keys keep a 6dp inset.
    Row(
        modifier = modifier
            .height(38.dp)
            .background(darkSurface)
            .border(0.5.dp, darkBorder)
            .horizontalScroll(scrollState)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // clip comes before background and clickable, so both the fill and the touch ripple follow
        // the 6dp rounded shape. padding comes after clickable, so the tap area includes the side
        // padding. Only "Tab" has a label longer than one character, which gives it a 42dp minimum
        // width while each single-character key gets 32dp.
        keys.forEach { key ->
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .widthIn(min = if (key.label.length > 1) 42.dp else 32.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (key.isAction) darkSurfaceVariant else Color(0xFF1E232B))
                    .border(0.8.dp, if (key.isAction) darkBorder else Color(0xFF2C323D), RoundedCornerShape(6.dp))
                    .clickable { key.onClick() }
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                // The font drops to 11sp only for labels longer than two characters. Of these
                // keys, only "Tab" (length 3) qualifies, while "↶" (length 1) stays at 13sp.
                Text(
                    text = key.label,
                    color = if (key.isAction) textSecondary else textPrimary,
                    fontSize = if (key.label.length > 2) 11.sp else 13.sp,
                    fontWeight = if (key.isAction) FontWeight.Bold else FontWeight.Medium,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
