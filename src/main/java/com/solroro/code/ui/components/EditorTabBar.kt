/*
 * Draws a fixed-height, horizontally scrollable strip with one tab per entry in tabs, in list
 * order. Each tab compares its uri with activeTabUri to choose its background, label color, font
 * weight and close-icon tint. Taps hand tab.uri to onSelectTab and close taps hand it to
 * onCloseTab, so the caller owns the tab list and the active selection. The bar changes only when
 * it is recomposed with new values; the only state it keeps is the scroll position.
 */
package com.solroro.code.ui.components

import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solroro.code.data.model.EditorTab
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.darkBorder
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.tabActiveBg
import com.solroro.code.ui.theme.tabInactiveBg
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary

/**
 * A tab bar showing open file tabs with close buttons, matching the Klix dark IDE
 * aesthetic: monospace labels, accent unsaved-changes dot, and muted close icons.
 */
@Composable
fun EditorTabBar(
    tabs: List<EditorTab>,
    activeTabUri: Uri?,
    onSelectTab: (Uri) -> Unit,
    onCloseTab: (Uri) -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the scroll offset survives recompositions, such as when a tab is marked
    // modified or a new tab is selected.
    val scrollState = rememberScrollState()

    // horizontalScroll comes after fillMaxWidth and the border, so the tab content may be wider
    // than the bar and is scrolled inside it instead of being clipped.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(38.dp)
            .background(darkSurface)
            .border(0.5.dp, darkBorder)
            .horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Matching is by uri equality, so a null activeTabUri leaves every tab inactive. Two tabs
        // with the same uri would both look active and send the same uri to the callbacks.
        tabs.forEach { tab ->
            val isActive = tab.uri == activeTabUri
            // clickable comes before padding, so the 12dp horizontal padding is also part of the
            // area that selects the tab.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .background(if (isActive) tabActiveBg else tabInactiveBg)
                    .clickable { onSelectTab(tab.uri) }
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Unsaved-changes dot
                if (tab.isModified) {
                    // A 7dp accent circle appears only when tab.isModified is true, placed before
                    // the name.
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(accentPrimary)
                    )
                }

                // File name label
                Text(
                    text = tab.name,
                    color = if (isActive) textPrimary else textSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // Close button
                IconButton(
                    onClick = { onCloseTab(tab.uri) },
                    modifier = Modifier.size(16.dp)
                ) {
                    // The 12dp icon sits inside a 16dp IconButton, which takes the tap itself, so
                    // pressing close calls onCloseTab without also selecting the tab. Putting the
                    // tab name in the description gives each close button a different
                    // accessibility label.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close ${tab.name}",
                        modifier = Modifier.size(12.dp),
                        tint = if (isActive) textSecondary else textMuted
                    )
                }
            }

            // Tab divider
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .border(0.5.dp, darkBorder)
            )
        }
    }
}
