/*
 * Downloads the page named by the tool call's url argument through the executor's shared HTTP
 * client and returns its text as a ToolCallResult. run checks the argument and sends a GET with
 * fixed headers. It then converts HTML bodies to Markdown through the executor or trims other
 * bodies, and cuts the result to max_length. A missing or non-http(s) URL, a non-2xx status or a
 * thrown exception each yields isSuccess false with an error message instead of propagating.
 */
package com.solroro.code.data.agent.tools

import okhttp3.Request

/**
 * Fetches the content of a URL and converts HTML to Markdown.
 */
internal class FetchWebPageTask(
    private val toolCall: ToolCallRequest,
    private val executor: WorkspaceToolExecutor,
) {
    fun run(): ToolCallResult {
        // Positional arguments are id, name, isSuccess, output and error.
        val url = toolCall.parsedArguments["url"]
            ?: return ToolCallResult(toolCall.id, toolCall.name, false, "", "Missing required parameter 'url'.")

        // Basic URL validation
        val trimmedUrl = url.trim()
        // Only the scheme prefix is checked, and case-sensitively; other malformed URLs make
        // Request.Builder.url throw, which the catch below reports.
        if (!trimmedUrl.startsWith("http://") && !trimmedUrl.startsWith("https://")) {
            return ToolCallResult(
                toolCall.id, toolCall.name, false, "",
                "Invalid URL '$trimmedUrl'. Must start with http:// or https://"
            )
        }

        // Missing or non-numeric values fall back to 10000 characters; any other value is used as
        // given.
        val maxLength = toolCall.parsedArguments["max_length"]?.toIntOrNull() ?: 10000

        return try {
            val request = Request.Builder()
                .url(trimmedUrl)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) KlixCode/0.3.7 Mobile",
                )
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,text/plain;q=0.8,*/*;q=0.5")
                .build()

            // use closes the response on every exit; returns inside it leave run directly because
            // use is inline.
            executor.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return ToolCallResult(
                        toolCallId = toolCall.id,
                        name = toolCall.name,
                        isSuccess = false,
                        output = "",
                        error = "HTTP error ${response.code}: ${response.message}",
                    )
                }

                val body = response.body?.string() ?: ""
                val contentType = response.header("Content-Type") ?: ""

                // Either signal selects conversion, so a page served as text/plain that contains
                // <html is still converted.
                val markdown = if (contentType.contains("text/html") || body.contains("<html", ignoreCase = true)) {
                    executor.convertHtmlToMarkdown(body)
                } else {
                    // Plain text or JSON — return trimmed
                    body.trim()
                }

                // With maxLength 10000 and 12500 characters, the first 10000 are kept and the
                // notice is appended, so the output exceeds maxLength.
                val truncated = if (markdown.length > maxLength) {
                    markdown.take(maxLength) + "\n\n[Content truncated at $maxLength characters. Specify a narrower URL or section if needed.]"
                } else {
                    markdown
                }

                ToolCallResult(
                    toolCallId = toolCall.id,
                    name = toolCall.name,
                    isSuccess = true,
                    output = if (truncated.isEmpty()) "(Web page returned no readable text)" else truncated,
                )
            }
        } catch (e: Exception) {
            ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Failed to fetch web page: ${e.message}",
            )
        }
    }
}
