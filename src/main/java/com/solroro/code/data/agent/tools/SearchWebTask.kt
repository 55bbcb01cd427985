/*
 * Runs a web search against the DuckDuckGo HTML endpoint and turns the parsed hits into a numbered
 * Markdown list. run reads query and max_results, URL-encodes the query, and sends a GET through
 * the executor's httpClient. It hands the HTML body and the clamped cap to
 * executor.parseDuckDuckGoHtml and formats what comes back. An empty result list is reported as
 * success; a missing query, a non-2xx status or an exception yields a failure.
 */
package com.solroro.code.data.agent.tools

import java.net.URLEncoder
import okhttp3.Request

/**
 * Performs a web search using DuckDuckGo HTML and returns structured results.
 */
internal class SearchWebTask(
    private val toolCall: ToolCallRequest,
    private val executor: WorkspaceToolExecutor,
) {
    fun run(): ToolCallResult {
        // The query is not trimmed or checked for blankness, so an empty string is still searched.
        val query = toolCall.parsedArguments["query"]
            ?: return ToolCallResult(toolCall.id, toolCall.name, false, "", "Missing required parameter 'query'.")
        val maxResults = toolCall.parsedArguments["max_results"]?.toIntOrNull() ?: 5
        // Missing or unparsable values default to 5 and are then clamped, so "50" gives 10 and
        // "0" gives 1.
        val clampedMax = maxResults.coerceIn(1, 10)

        return try {
            // Form encoding turns spaces into + and & into %26, so the query stays a single q
            // parameter.
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val searchUrl = "https://html.duckduckgo.com/html/?q=$encodedQuery"

            val request = Request.Builder()
                .url(searchUrl)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                )
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "en-US,en;q=0.5")
                .build()

            // use closes the response; returns inside the inline lambda exit run itself.
            executor.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return ToolCallResult(
                        toolCall.id, toolCall.name, false, "",
                        "Search request returned HTTP ${response.code}: ${response.message}",
                    )
                }

                val html = response.body?.string() ?: ""
                // The cap is handed to the parser, not applied here.
                val results = executor.parseDuckDuckGoHtml(html, clampedMax)

                // No hits counts as success, so the message goes in output and error is left out.
                if (results.isEmpty()) {
                    return ToolCallResult(
                        toolCall.id, toolCall.name, true,
                        "No search results found for: '$query'",
                    )
                }

                val sb = StringBuilder()
                sb.appendLine("Found ${results.size} search result(s) for '$query':\n")
                results.forEachIndexed { index, result ->
                    sb.appendLine("${index + 1}. **${result.title}**")
                    sb.appendLine("   URL: ${result.url}")
                    if (result.snippet.isNotBlank()) {
                        sb.appendLine("   ${result.snippet}")
                    }
                    sb.appendLine()
                }

                ToolCallResult(
                    toolCallId = toolCall.id,
                    name = toolCall.name,
                    isSuccess = true,
                    output = sb.toString().trimEnd(),
                )
            }
        } catch (e: Exception) {
            ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Search failed: ${e.message}",
            )
        }
    }
}
