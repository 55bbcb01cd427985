/*
 * Shows a non-null message as a short toast, then clears it in updateViewModel.
 */
package com.solroro.code

internal fun MainActivity.showSnackMessage(message: String?) {
    if (message != null) {
        android.widget.Toast.makeText(applicationContext, message, android.widget.Toast.LENGTH_SHORT).show()
        updateViewModel.clearSnackMessage()
    }
}
