/*
 * Draws one row of a file or directory suggestion list inside a lazy list, taking the entry at
 * index from items. A folder or file icon, the entry's name and parent path, and a DIR badge for
 * directories are laid out left to right. Tapping the row runs a handler that
 * AgentChatPanelItemClick builds from textBeforeCursor, lastAtIndex, cursor, the item and
 * promptInput, and remember keeps that handler across recompositions.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solroro.code.data.agent.session.TaggedFileItem
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.accentWarning
import com.solroro.code.ui.theme.darkSurfaceVariant
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary

/**
 * Suggestion row for a tagged file or directory at [index] in [items].
 */
@Composable
internal fun LazyItemScope.TaggedFileListItem(
    items: List<TaggedFileItem>,
    textBeforeCursor: String,
    lastAtIndex: Int,
    cursor: Int,
    promptInput: MutableState<String>,
    index: Int,
) {
                // index must lie within items, or List.get throws IndexOutOfBoundsException.
                val item = items[index]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = remember(textBeforeCursor, lastAtIndex, cursor, item) {
                                // The value this call returns becomes the click handler, so it
                                // must be a function. remember builds it again only when
                                // textBeforeCursor, lastAtIndex, cursor or item changes, so moving
                                // the cursor gives a new handler. promptInput is passed in but is
                                // not one of the keys.
                                AgentChatPanelItemClick(textBeforeCursor,lastAtIndex,cursor,item,promptInput)
                            },
                        )
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // contentDescription is null, so screen readers skip the icon and rely on the
                    // name text and the DIR badge. The auto-mirrored file icon flips in
                    // right-to-left layouts.
                    Icon(
                        imageVector = if (item.isDirectory) Icons.Default.Folder else Icons.AutoMirrored.Filled.InsertDriveFile,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (item.isDirectory) accentWarning else accentPrimary,
                    )
                    // weight(1f) gives the text column the width left over after the icon and the
                    // badge, so a long path is cut off instead of pushing the badge out of the
                    // row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = item.getFileName(),
                            color = textPrimary,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // When the parent path is blank, the second line is left out and the row
                        // shows only the name.
                        if (item.getParentPath().isNotBlank()) {
                            // The path is held to one line and ends in an ellipsis when it is too
                            // long.
                            Text(
                                text = item.getParentPath(),
                                color = textMuted,
                                fontSize = 10.5.sp,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    if (item.isDirectory) {
                        // The badge shows in text that the entry is a directory, alongside the
                        // folder icon and its warning tint.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(darkSurfaceVariant)
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        ) {
                            Text(
                                text = "DIR",
                                color = accentWarning,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
}
