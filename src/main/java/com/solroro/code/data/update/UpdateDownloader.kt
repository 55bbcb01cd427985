package com.solroro.code.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Hands the update download to the browser.
 */
class UpdateDownloader {

    /**
     * Starts a VIEW intent for the url; a failure (no browser, bad url) is returned, not thrown.
     */
    fun openInBrowser(context: Context, url: String): Result<Unit> = runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
