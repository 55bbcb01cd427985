/*
 * Holds two reusable row-scoped composable lambdas for update dialog buttons: a bold white
 * download label with an icon, and a smaller muted label for postponing.
 */
package com.solroro.code.ui.components.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solroro.code.ui.theme.textMuted

object UpdateDialogComposables {
    /**
     * The icon gets a null content description, so only the text names the button for
     * accessibility; the 6dp spacer separates the 16dp icon from that text.
     */
    internal val downloadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Download,
            null,
            Modifier.size(16.dp),
            Color.White,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Download Update",
            color =
                Color.White,
            fontSize = 13.sp,
            fontWeight =
                FontWeight.Bold,
        )
    }
    /**
     * Text only, in the theme's textMuted colour at 12sp, against the download label's bold white
     * 13sp.
     */
    internal val laterButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Later",
            color =
                textMuted,
            fontSize = 12.sp,
        )
    }
}
