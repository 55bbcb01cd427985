/*
 * Dispatches an agent's tool calls by name to handlers that read, write and patch files inside a
 * workspace tree through WorkspaceRepository, list and search that tree, run shell commands
 * through an ExecutionProvider, fetch or search the web with a shared OkHttp client, and hand
 * tasks to an optional subagent runner. Handlers report missing parameters, an absent workspace
 * and unmatched targets as failed ToolCallResults, and execute turns any other exception except
 * coroutine cancellation into one as well. The three editing handlers share one pipeline:
 * findMatchRange locates the target span in the original text, the replacement is spliced in,
 * DiffCalculator builds a diff, and the diff is either returned unapplied when dryRunWrite is set
 * or returned after the file is written. verifyWorkspace is a separate entry point that checks
 * edited JSON files and asks shell syntax checkers about scripts, returning null when there is
 * nothing to report.
 */
package com.solroro.code.data.agent.tools

import android.net.Uri
import com.solroro.code.data.agent.execution.ExecutionProvider
import com.solroro.code.data.agent.execution.LocalExecutionProvider
import com.solroro.code.data.model.DiffCalculator
import com.solroro.code.data.repository.WorkspaceRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

/**
 * Resolves and executes local workspace tool calls within a saved SAF directory tree.
 * Supports exact match, diff generation, dry runs, fuzzy-tolerant search, overlap checks,
 * and file verification.
 */
class WorkspaceToolExecutor(
    private val repository: WorkspaceRepository,
    private val executionProvider: ExecutionProvider = LocalExecutionProvider(),
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
) {
    /**
     * Optional runner used by invoke_subagent; receives the task and the turn limit.
     */
    var subagentRunner: (suspend (task: String, maxTurns: Int) -> String)? = null

    /**
     * Executes a builtin tool based on [toolCall] parameters and the active [rootTreeUri].
     * If [dryRunWrite] is true, file mutating calls generate a diff and return instantly.
     */
    suspend fun execute(
        rootTreeUri: Uri?,
        toolCall: ToolCallRequest,
        dryRunWrite: Boolean = false
    ): ToolCallResult {
        // Strip the default_api: prefix some models put in front of tool names
        val cleanName = toolCall.name.removePrefix("default_api:").trim()
        // The try wraps every handler, so an exception from the repository, JSON parsing or a
        // network call becomes a failed result whose error carries the exception message.
        return try {
            // Matching uses cleanName, but every result reports the raw toolCall.name, so the
            // caller sees the exact name it sent, prefix included.
            when {
                // 'default_api:view_file' cleans to 'view_file' and reaches the same handler as
                // the READ_FILE name.
                cleanName == AgentTools.READ_FILE.name || cleanName == "view_file" -> executeReadFile(rootTreeUri, toolCall)
                cleanName == AgentTools.WRITE_FILE.name -> executeWriteFile(rootTreeUri, toolCall, dryRunWrite)
                // replace_file_content is an alias for a single-span edit; executeEditFile also
                // accepts that tool's argument names target_content and replacement_content.
                cleanName == AgentTools.EDIT_FILE.name || cleanName == "replace_file_content" -> executeEditFile(rootTreeUri, toolCall, dryRunWrite)
                // Three extra spellings route to the chunked editor, which expects its chunks as a
                // JSON array string.
                cleanName == AgentTools.MULTI_REPLACE_FILE_CONTENT.name || cleanName == "multi_replace_file_content" || cleanName == "multi_replace" -> executeMultiReplaceFileContent(rootTreeUri, toolCall, dryRunWrite)
                cleanName == AgentTools.LIST_DIR.name -> executeListDir(rootTreeUri, toolCall)
                cleanName == AgentTools.SEARCH_FILES.name -> executeSearchFiles(rootTreeUri, toolCall)
                // Only this tool and the subagent ignore rootTreeUri; the command string goes to
                // the execution provider unchanged.
                cleanName == AgentTools.RUN_COMMAND.name -> executeRunCommand(toolCall)
                // Web fetching is delegated to FetchWebPageTask, built from the call and this
                // executor, and run on Dispatchers.IO so its work stays off the caller's
                // dispatcher.
                cleanName == AgentTools.FETCH_WEB_PAGE.name || cleanName == "read_url_content" || cleanName == "fetch_url" -> withContext(Dispatchers.IO) { FetchWebPageTask(toolCall, this@WorkspaceToolExecutor).run() }
                // Web search follows the same pattern through SearchWebTask, also run on
                // Dispatchers.IO.
                cleanName == AgentTools.SEARCH_WEB.name -> withContext(Dispatchers.IO) { SearchWebTask(toolCall, this@WorkspaceToolExecutor).run() }
                // Subagent calls do not touch the workspace; they depend only on subagentRunner
                // being set.
                cleanName == AgentTools.INVOKE_SUBAGENT.name || cleanName == "subagent" -> executeInvokeSubagent(toolCall)
                else -> {
                    // Any name that matches neither an AgentTools entry nor an alias fails here
                    // without throwing, and the error quotes the name as sent.
                    ToolCallResult(
                        toolCallId = toolCall.id,
                        name = toolCall.name,
                        isSuccess = false,
                        output = "",
                        error = "Unknown tool: '${toolCall.name}'"
                    )
                }
            }
        } catch (e: Exception) {
            // Rethrowing lets coroutine cancellation propagate to the agent loop instead of being
            // reported back as an ordinary failed tool result.
            if (e is CancellationException) throw e // a stopped task is not a tool failure
            ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Tool execution error: ${e.message}"
            )
        }
    }

    /**
     * Passes the 'task' argument and a clamped turn limit to subagentRunner and returns its report
     * verbatim as the output.
     */
    private suspend fun executeInvokeSubagent(toolCall: ToolCallRequest): ToolCallResult {
        val task = toolCall.parsedArguments["task"]
            ?: return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Missing required parameter 'task'."
            )
        val maxTurnsStr = toolCall.parsedArguments["max_turns"]
        // max_turns arrives as a string; a missing or non-numeric value falls back to 8, so "abc"
        // gives 8.
        val maxTurns = maxTurnsStr?.toIntOrNull() ?: 8
        // The turn limit is clamped to 1..15, so "40" becomes 15 and "0" or "-3" become 1.
        val cappedTurns = maxTurns.coerceAtMost(15).coerceAtLeast(1)

        // Copying the var into a local lets the null check and the call use the same runner and
        // lets Kotlin smart-cast it.
        val runner = subagentRunner
        if (runner == null) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Subagent execution runner is not configured."
            )
        }

        return try {
            // The runner is a suspend function, so this coroutine waits for the whole subagent run
            // before building the result.
            val report = runner.invoke(task, cappedTurns)
            ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = true,
                output = report
            )
        } catch (e: Exception) {
            // Same rule as in execute: cancellation is rethrown, and any other failure becomes a
            // subagent error result.
            if (e is CancellationException) throw e
            ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Subagent error: ${e.message}"
            )
        }
    }

    /**
     * Returns file text with each line prefixed by its 1-based number and a colon, such as "12:
     * val x = 1"; findMatchRange strips such prefixes when a model copies them into old_string.
     */
    private suspend fun executeReadFile(
        rootTreeUri: Uri?,
        toolCall: ToolCallRequest
    ): ToolCallResult {
        if (rootTreeUri == null) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "No workspace open."
            )
        }

        val pathArg = toolCall.parsedArguments["path"] ?: return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = false,
            output = "",
            error = "Missing required parameter 'path'."
        )

        // Clean path string to remove common leading slashes or './'
        val cleanPath = pathArg.trim().removePrefix("./").removePrefix("/")

        // Paths are trimmed, then one leading "./" and then one "/" are removed, so "./src/A.kt",
        // "/src/A.kt" and "src/A.kt" all resolve to the same document under rootTreeUri.
        val documentNode = repository.findDocumentByPath(rootTreeUri, cleanPath)
        if (documentNode == null) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "File not found at path: '$cleanPath'. Use 'list_dir' or 'search_files' to verify file locations."
            )

        }
        // A directory at the path is rejected with a hint to list it instead, since there is no
        // text to number.
        if (documentNode.isDirectory) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Path is a directory, not a file: '$cleanPath'. Use 'list_dir' instead."
            )

        }

        // An empty file returns success with a marker text before any range checks, so line
        // arguments are ignored for it.
        val rawContent = repository.readFile(documentNode.uri)
        if (rawContent.isEmpty()) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = true,
                output = "(File is empty)"
            )
        }

        // Splitting on "\n" alone leaves "\r" at line ends, which the loop below strips for
        // display; a trailing newline adds a final empty line, so "a\nb\n" counts 3 lines.
        val lines = rawContent.split("\n")
        val totalLines = lines.size

        // snake_case and camelCase spellings are both accepted; a non-numeric snake_case value
        // counts as absent, so the camelCase key is tried next.
        val startLineArg = toolCall.parsedArguments["start_line"]?.toIntOrNull()
            ?: toolCall.parsedArguments["startLine"]?.toIntOrNull()
        val endLineArg = toolCall.parsedArguments["end_line"]?.toIntOrNull()
            ?: toolCall.parsedArguments["endLine"]?.toIntOrNull()

        // Values below 1 clamp to 1, so start_line 0 or -5 reads from the first line.
        val start = if (startLineArg != null) {
            maxOf(1, startLineArg)
        } else {
            1
        }

        // A start beyond the last line is the one range error a caller can trigger, such as
        // start_line 120 on a 100-line file.
        if (start > totalLines) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "start_line ($start) exceeds total lines in file ($totalLines)."
            )

        }

        // An explicit end is clamped into start..totalLines: with 100 lines and start 10, end 5
        // gives 10..10 and end 500 gives 10..100. Without end_line the read runs to the last line,
        // except that a call with neither bound on a file over 800 lines stops at 800.
        val end = if (endLineArg != null) {
            minOf(totalLines, maxOf(start, endLineArg))
        } else {
            if (startLineArg == null && totalLines > 800) {
                800
            } else {
                totalLines
            }
        }

        if (start > end) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "start_line ($start) is greater than end_line ($end)."
            )

        }

        val builder = StringBuilder()
        // i is 1-based, hence lines[i - 1]; lines are joined with "\n" and no newline follows the
        // last one.
        for (i in start..end) {
            val line = lines[i - 1].removeSuffix("\r")
            builder.append("${i}: $line")
            if (i < end) {
                builder.append("\n")
            }
        }

        // The note appears only when neither bound was given, so a caller who passed only
        // start_line gets the rest of the file without a note, even if it is long.
        if (startLineArg == null && endLineArg == null && totalLines > 800) {
            builder.append("\n\n[File has $totalLines lines. Showing lines 1 to 800. Use start_line and end_line to inspect specific ranges.]")
        }

        return ToolCallResult(
            toolCallId = toolCall.id,

            name = toolCall.name,
            isSuccess = true,
            output = builder.toString()
        )
    }

    /**
     * Creates or overwrites a file with the whole 'content' argument, producing a diff against
     * whatever the file held before.
     */
    private suspend fun executeWriteFile(
        rootTreeUri: Uri?,
        toolCall: ToolCallRequest,
        dryRunWrite: Boolean
    ): ToolCallResult {
        if (rootTreeUri == null) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "No workspace open."
            )
        }

        val pathArg = toolCall.parsedArguments["path"] ?: return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = false,
            output = "",
            error = "Missing required parameter 'path'."
        )


        // A missing content argument is treated as an empty string, so the call empties or creates
        // an empty file instead of failing.
        val contentArg = toolCall.parsedArguments["content"] ?: ""

        val cleanPath = pathArg.trim().removePrefix("./").removePrefix("/")
        
        // Retrieve current file content if it exists for diffing
        val existingNode = repository.findDocumentByPath(rootTreeUri, cleanPath)
        // A missing path or a directory at the path yields an original of "", so the diff shows
        // every new line as an addition.
        val originalContent = if (existingNode != null && !existingNode.isDirectory) {
            repository.readFile(existingNode.uri)
        } else ""

        // Compute diff
        val diff = DiffCalculator.computeDiff(
            path = cleanPath,
            originalContent = originalContent,
            newContent = contentArg,
            documentUri = existingNode?.uri
        )

        // The dry run returns before findOrCreateDocumentByPath, so approval can be requested
        // without creating any file or folder.
        if (dryRunWrite) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = true,
                output = "Diff generated for '$cleanPath' (+${diff.additionsCount} / -${diff.deletionsCount}). Awaiting user approval.",
                proposedDiff = diff
            )

        }

        // Write actual content if not dry-run
        val targetDocument = repository.findOrCreateDocumentByPath(rootTreeUri, cleanPath)
            ?: return ToolCallResult(
                toolCallId = toolCall.id,

                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Failed to create/access file: '$cleanPath'."
            )

        // The file is replaced whole; the diff above was computed from the content read before
        // this write.
        repository.writeFile(targetDocument.uri, contentArg)
        
        // Refresh uri inside diff so it can be opened in editor
        val diffWithUri = diff.copy(fileUri = targetDocument.uri)

        // The diff is copied with the URI of the written document, which for a new file was null
        // when the diff was computed; the reported count is contentArg.length, that is UTF-16
        // chars, not bytes.
        return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = true,
            output = "Successfully wrote ${contentArg.length} characters to '$cleanPath'.",
            proposedDiff = diffWithUri
        )
    }

    /**
     * Replaces exactly one span of an existing file, chosen by findMatchRange from old_string and
     * an optional line range, with new_string.
     */
    private suspend fun executeEditFile(

        rootTreeUri: Uri?,
        toolCall: ToolCallRequest,
        dryRunWrite: Boolean
    ): ToolCallResult {
        if (rootTreeUri == null) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "No workspace open."
            )

        }

        val pathArg = toolCall.parsedArguments["path"] ?: return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = false,
            output = "",
            error = "Missing required parameter 'path'."
        )

        val cleanPath = pathArg.trim().removePrefix("./").removePrefix("/")
        // The first key present wins. A present but empty old_string never matches without a line
        // range; with one, it matches the empty span at the start of the range, so new_string is
        // inserted there.
        val oldString = toolCall.parsedArguments["old_string"]
            ?: toolCall.parsedArguments["target_content"]
            ?: toolCall.parsedArguments["targetContent"]
            ?: return ToolCallResult(
                toolCallId = toolCall.id,

                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Missing required parameter 'old_string'."
            )

        // containsKey separates an absent key from a null value; either way the replacement
        // becomes "", which deletes the matched span.
        val newString = when {
            toolCall.parsedArguments.containsKey("new_string") -> toolCall.parsedArguments["new_string"] ?: ""
            toolCall.parsedArguments.containsKey("replacement_content") -> toolCall.parsedArguments["replacement_content"] ?: ""
            toolCall.parsedArguments.containsKey("replacementContent") -> toolCall.parsedArguments["replacementContent"] ?: ""
            else -> ""
        }
        
        // Supplying either bound switches findMatchRange to range mode, where the first hit inside
        // the range is used and no ambiguity is reported.
        val startLineArg = toolCall.parsedArguments["start_line"]?.toIntOrNull()
            ?: toolCall.parsedArguments["startLine"]?.toIntOrNull()
        val endLineArg = toolCall.parsedArguments["end_line"]?.toIntOrNull()
            ?: toolCall.parsedArguments["endLine"]?.toIntOrNull()

        // Read file content
        val documentNode = repository.findDocumentByPath(rootTreeUri, cleanPath)
            ?: return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "File not found: '$cleanPath'."

            )

        // The file must already exist; unlike write_file this handler never creates one.
        val originalContent = repository.readFile(documentNode.uri)

        // Run matching logic (taking optional line range)
        val matchRange = findMatchRange(
            text = originalContent,
            oldString = oldString,
            startLine = startLineArg,
            endLine = endLineArg
        )

        // The range appears in the message only when start_line was given, although an end_line
        // alone still narrows the search.
        if (matchRange == null) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Target old_string was not found in '$cleanPath'${if (startLineArg != null) " within lines $startLineArg..${endLineArg}" else ""}. Please verify exact match or use 'read_file'."

            )

        }

        // Ambiguity arises only without a range; the listed lines come from an exact scan of
        // old_string, with each offset turned into a 1-based line, such as [4, 19].
        if (matchRange.ambiguousCount > 1) {
            val lines = findOccurrences(originalContent, oldString).map { getLineNumberForOffset(originalContent, it) }
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Target old_string was found ${matchRange.ambiguousCount} times in '$cleanPath' at lines $lines. Please specify 'start_line' and 'end_line' to disambiguate which occurrence to replace."

            )

        }

        // matchRange is unambiguous (has singular range)
        val newContent = originalContent.substring(0, matchRange.startIndex) +
                newString +
                originalContent.substring(matchRange.endIndex)


        // Compute diff
        val diff = DiffCalculator.computeDiff(
            path = cleanPath,
            originalContent = originalContent,
            newContent = newContent,
            documentUri = documentNode.uri
        )


        // Dry run stops after computing the diff, so the file is unchanged until the edit is
        // approved and executed again.
        if (dryRunWrite) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = true,
                output = "Diff generated for targeted edit on '$cleanPath'. Awaiting approval.",
                proposedDiff = diff
            )

        }

        // The splice used the indices found by findMatchRange, which can cover a span containing
        // "\r" or differ in length from old_string after prefix stripping.
        repository.writeFile(documentNode.uri, newContent)
        
        // The diff is returned with the success so the caller can show what changed.
        return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = true,
            output = "Successfully edited '$cleanPath'.",
            proposedDiff = diff
        )
    }

    /**
     * Applies several replacements in one write: every chunk is located against the original text,
     * checked for ambiguity and overlap, and only then applied, so any failing chunk aborts the
     * call before anything is written.
     */
    private suspend fun executeMultiReplaceFileContent(
        rootTreeUri: Uri?,
        toolCall: ToolCallRequest,
        dryRunWrite: Boolean
    ): ToolCallResult {
        if (rootTreeUri == null) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "No workspace open."
            )

        }

        val pathArg = toolCall.parsedArguments["path"] ?: return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = false,
            output = "",
            error = "Missing required parameter 'path'."
        )

        val cleanPath = pathArg.trim().removePrefix("./").removePrefix("/")
        // The chunks arrive as JSON array text under any of three keys; the text is parsed only
        // after the file has been found.
        val chunksJson = toolCall.parsedArguments["replacement_chunks"] 
            ?: toolCall.parsedArguments["chunks"] 
            ?: toolCall.parsedArguments["replacements"]
            ?: return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Missing required parameter 'replacement_chunks'."

            )

        // The file lookup comes before JSON parsing, so a missing file is reported even when the
        // chunk text is also malformed.
        val documentNode = repository.findDocumentByPath(rootTreeUri, cleanPath)
            ?: return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "File not found: '$cleanPath'."

            )

        val originalContent = repository.readFile(documentNode.uri)

        // Parse chunks
        val chunksArr: JSONArray
        // The JSONArray constructor throws on text that is not an array, such as a single object
        // "{...}", and that becomes the parse error below.
        try {
            chunksArr = JSONArray(chunksJson)
        } catch (e: Exception) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Failed to parse replacement_chunks as JSON array: ${e.message}"

            )

        }

        // An empty array is rejected rather than treated as a no-op write.
        if (chunksArr.length() == 0) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "replacement_chunks cannot be empty."

            )

        }

        // Holds one chunk's half-open span [startIndex, endIndex) in the original text and its
        // replacement; chunkIndex keeps the caller's position so errors still name it after
        // sorting.
        data class ChunkPlan(
            val chunkIndex: Int,
            val startIndex: Int,
            val endIndex: Int,
            val replacement: String
        )

        val chunks = mutableListOf<ChunkPlan>()
        for (i in 0 until chunksArr.length()) {
            /**
             * optJSONObject returns null for any element that is not an object, such as a bare
             * string, which fails the whole call.
             */
            val chunkObj = chunksArr.optJSONObject(i) ?: return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Chunk at index $i is not a valid JSON object."

            )

            /**
             * optString gives "" for a missing key, so each alternate name is tried only while the
             * previous one produced an empty string; unlike the single edit, an empty target is
             * always rejected here.
             */
            var oldStr = chunkObj.optString("old_string")
            if (oldStr.isEmpty()) oldStr = chunkObj.optString("target_content")
            if (oldStr.isEmpty()) oldStr = chunkObj.optString("targetContent")
            if (oldStr.isEmpty()) {
                return ToolCallResult(
                    toolCallId = toolCall.id,
                    name = toolCall.name,
                    isSuccess = false,
                    output = "",
                    error = "Chunk $i missing required 'old_string'."

                )

            }

            /**
             * has() picks the first replacement key present even when its value is empty; with
             * none present the matched span is deleted.
             */
            val newStr = when {
                chunkObj.has("new_string") -> chunkObj.optString("new_string")
                chunkObj.has("replacement_content") -> chunkObj.optString("replacement_content")
                chunkObj.has("replacementContent") -> chunkObj.optString("replacementContent")
                else -> ""
            }

            
            /**
             * optInt returns 0 for a value it cannot read as a number, which findMatchRange clamps
             * to the first line; a numeric string such as "12" is coerced to 12.
             */
            val sLine = if (chunkObj.has("start_line")) chunkObj.optInt("start_line")
                        else if (chunkObj.has("startLine")) chunkObj.optInt("startLine")
                        else null
            val eLine = if (chunkObj.has("end_line")) chunkObj.optInt("end_line")
                        else if (chunkObj.has("endLine")) chunkObj.optInt("endLine")
                        else null

            /**
             * Every chunk is matched against originalContent, not against the output of earlier
             * chunks, so targets must quote the original text.
             */
            val matchRange = findMatchRange(originalContent, oldStr, sLine, eLine)
            if (matchRange == null) {
                return ToolCallResult(
                    toolCallId = toolCall.id,
                    name = toolCall.name,
                    isSuccess = false,
                    output = "",
                    error = "Chunk $i: target old_string was not found in '$cleanPath'${if (sLine != null) " (lines $sLine..$eLine)" else ""}. Please verify exact content."

                )

            }

            /**
             * An ambiguous chunk fails the whole call; unlike the single edit, no line numbers are
             * listed.
             */
            if (matchRange.ambiguousCount > 1) {
                return ToolCallResult(
                    toolCallId = toolCall.id,
                    name = toolCall.name,
                    isSuccess = false,
                    output = "",
                    error = "Chunk $i: target old_string occurs ${matchRange.ambiguousCount} times in '$cleanPath'. Please specify 'start_line' and 'end_line' for this chunk."

                )

            }

            
            /**
             * Only validated spans are collected; nothing is applied until every chunk has passed.
             */
            chunks.add(
                ChunkPlan(
                    chunkIndex = i,
                    startIndex = matchRange.startIndex,
                    endIndex = matchRange.endIndex,
                    replacement = newStr
                )
            )
        }

        // Check for overlapping chunks
        val sortedByStart = chunks.sortedBy { it.startIndex }
        // After sorting by start, only neighbours need comparing. Spans that touch, such as [2,5)
        // and [5,8), are allowed, while two chunks with the same unique target both resolve to one
        // span, such as [4,9), and always collide.
        for (i in 0 until sortedByStart.size - 1) {
            val current = sortedByStart[i]
            val next = sortedByStart[i + 1]
            if (current.endIndex > next.startIndex) {
                return ToolCallResult(
                    toolCallId = toolCall.id,
                    name = toolCall.name,
                    isSuccess = false,
                    output = "",
                    error = "Replacement chunks ${current.chunkIndex} and ${next.chunkIndex} overlap. Ensure all chunk targets are non-overlapping."

                )

            }
        }

        // Apply chunks backwards to keep offsets intact
        var newContent = originalContent
        // Applying from the highest start down leaves lower offsets valid: with spans [2,5) and
        // [10,15), replacing [10,15) first changes nothing before index 10, so [2,5) still points
        // at the right text.
        val descendingChunks = chunks.sortedByDescending { it.startIndex }
        for (chunk in descendingChunks) {
            val before = newContent.substring(0, chunk.startIndex)
            val after = newContent.substring(chunk.endIndex)

            newContent = before + chunk.replacement + after

        }

        // Diff representing multiple chunks
        val diff = DiffCalculator.computeDiff(
            path = cleanPath,
            originalContent = originalContent,
            newContent = newContent,
            documentUri = documentNode.uri
        )


        // The dry-run message reports the chunk count and the line totals from the combined diff.
        if (dryRunWrite) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = true,
                output = "Diff generated for multi-replace on '$cleanPath' (${chunks.size} chunks, +${diff.additionsCount} / -${diff.deletionsCount}). Awaiting approval.",
                proposedDiff = diff
            )

        }

        // One write stores all chunks at once, so the file never holds a partly applied set.
        repository.writeFile(documentNode.uri, newContent)
        
        return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = true,
            output = "Successfully applied ${chunks.size} replacement chunks to '$cleanPath'.",
            proposedDiff = diff
        )
    }

    /**
     * Lists one directory level of the workspace with a type marker per entry and sizes for files.
     */
    private suspend fun executeListDir(
        rootTreeUri: Uri?,
        toolCall: ToolCallRequest
    ): ToolCallResult {
        if (rootTreeUri == null) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "No workspace open."
            )

        }

        // A missing path argument lists the workspace root.
        val pathArg = toolCall.parsedArguments["path"] ?: ""
        val cleanPath = pathArg.trim().removePrefix("./").removePrefix("/")
        
        // "." maps to the root; a lone "/" has already been reduced to "" by the prefix removal
        // above.
        val effectivePath = if (cleanPath == "." || cleanPath == "/") "" else cleanPath
        
        val nodes = repository.listDirectory(rootTreeUri, effectivePath)
        // An empty result is reported as success, and an empty directory and a missing path share
        // one message.
        if (nodes.isEmpty()) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = true,
                output = "(Directory is empty or path '$effectivePath' not found)"
            )

        }

        // "[DIR]" is followed by two spaces so names line up with the "[FILE] " entries;
        // directories get a trailing slash.
        val builder = StringBuilder()
        for (node in nodes) {
            if (node.isDirectory) {
                builder.append("[DIR]  ${node.name}/\n")
            } else {
                builder.append("[FILE] ${node.name} (${node.sizeBytes} bytes)\n")
            }
        }


        // trimEnd drops the newline added after the last entry.
        return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = true,
            output = builder.toString().trimEnd()
        )
    }

    /**
     * Runs repository.searchFiles and formats each hit as "path:line: content" under a match
     * count.
     */
    private suspend fun executeSearchFiles(
        rootTreeUri: Uri?,
        toolCall: ToolCallRequest
    ): ToolCallResult {
        if (rootTreeUri == null) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "No workspace open."

            )
        }

        // The query goes to searchFiles as given; how it matches is decided there.
        val query = toolCall.parsedArguments["query"] ?: return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = false,
            output = "",
            error = "Missing required parameter 'query'."

        )

        // Unlike the other tools, the path is passed untouched, possibly null, without trimming or
        // prefix removal.
        val startPath = toolCall.parsedArguments["path"]
        val results = repository.searchFiles(rootTreeUri, query, startPath)
        
        // No hits is a success with a message, so the agent can tell it apart from a failed call.
        if (results.isEmpty()) {
            return ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = true,
                output = "No matches found for query: '$query'"
            )

        }

        val builder = StringBuilder("Found ${results.size} match(es):\n")
        for (match in results) {
            builder.append("${match.filePath}:${match.lineNumber}: ${match.lineContent}\n")
        }


        return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = true,
            output = builder.toString().trimEnd()
        )
    }

    /**
     * Runs the 'command' argument through the execution provider and maps its result onto a
     * ToolCallResult.
     */
    private suspend fun executeRunCommand(toolCall: ToolCallRequest): ToolCallResult {
        val command = toolCall.parsedArguments["command"] ?: return ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = false,
            output = "",
            error = "Missing required parameter 'command'."
        )


        // Success follows the provider's isSuccess rather than a check of the exit code here.
        val result = executionProvider.runCommand(command)
        
        // Empty combined output is replaced by an exit-code note; error is set only for a failure
        // with non-blank stderr, so a failing command that wrote nothing to stderr has a null
        // error.
        return ToolCallResult(
            toolCallId = toolCall.id,

            name = toolCall.name,
            isSuccess = result.isSuccess,
            output = result.combinedOutput.ifEmpty { "(Process completed with exit code ${result.exitCode})" },
            error = if (!result.isSuccess && result.stderr.isNotBlank()) result.stderr else null
        )
    }

    // Helper logic structures for robust search
    private data class MatchResult(val startIndex: Int, val endIndex: Int, val ambiguousCount: Int = 1)

    /**
     * Finds the exact range of text matched, accounting for startLine and endLine limits.
     */
    private fun findMatchRange(
        text: String,
        oldString: String,
        startLine: Int?,
        endLine: Int?
    ): MatchResult? {
        /**
         * Offsets below assume each separator is one "\n"; a "\r" stays inside its line's text, so
         * lengths still add up to positions in text.
         */
        val lines = text.split("\n")
        
        /**
         * Range mode takes the first hit inside the range and always reports it as unambiguous;
         * callers disambiguate by narrowing the range.
         */
        if (startLine != null || endLine != null) {
            // start_line 0 becomes 1 and an end past the file becomes the last line; an end below
            // the start, or a start past the file, returns null.
            val start = maxOf(1, startLine ?: 1)
            val end = minOf(lines.size, endLine ?: lines.size)
            
            if (start > lines.size || start > end) return null
            
            val lineOffsets = computeLineOffsets(lines)
            // With lines ["ab","cd","ef"] the offsets are [0,3,6], and range 2..2 gives
            // substring(3,5) = "cd"; the end excludes the range's last "\n", so a target must fit
            // inside the range.
            val startOffset = lineOffsets[start - 1]
            // endLine matches inclusive length.
            val endOffset = lineOffsets[end - 1] + lines[end - 1].length
            
            val subText = text.substring(startOffset, endOffset)
            
            var localIdx = subText.indexOf(oldString)
            var matchedLen = oldString.length

            // The three tries run in order, each only when the previous one missed: exact, then
            // line-number prefixes stripped, then "\r" ignored.
            if (localIdx == -1) {
                // Try stripping line prefixes from the search target string
                val strippedOldString = stripLineNumberPrefixes(oldString)
                if (strippedOldString != oldString) {
                    localIdx = subText.indexOf(strippedOldString)
                    matchedLen = strippedOldString.length
                }
            }

            if (localIdx == -1) {
                // Match ignoring \r inside the line range
                val strippedOld = oldString.replace("\r", "")
                // indexOfIgnoringCr returns a position in subText, and endIndexIgnoringCr widens
                // the length to cover any "\r" skipped inside the match.
                localIdx = indexOfIgnoringCr(subText, strippedOld)
                if (localIdx != -1) {
                    matchedLen = endIndexIgnoringCr(subText, localIdx, strippedOld.length) - localIdx
                }
            }


            if (localIdx != -1) {
                // Local positions in subText are shifted by startOffset to become positions in the
                // whole text.
                val absStart = startOffset + localIdx
                return MatchResult(absStart, absStart + matchedLen, 1)
            }
            return null
        }

        // Exact string scan
        val occurrences = findOccurrences(text, oldString)
        /**
         * Several exact hits return the count with -1 indices; callers must check ambiguousCount
         * before using the indices.
         */
        if (occurrences.isNotEmpty()) {
            if (occurrences.size > 1) {
                return MatchResult(-1, -1, occurrences.size)
            }
            return MatchResult(occurrences[0], occurrences[0] + oldString.length, 1)
        }

        // Fuzzy matching
        // 1. Stripping line-number prefixes
        val strippedOldString = stripLineNumberPrefixes(oldString)
        /**
         * This runs only when stripping changed the target; since lines() also splits on "\r\n", a
         * target with CRLF endings counts as changed even without numbers.
         */
        if (strippedOldString != oldString) {
            val strippedOccurrences = findOccurrences(text, strippedOldString)
            if (strippedOccurrences.isNotEmpty()) {
                if (strippedOccurrences.size > 1) {
                    return MatchResult(-1, -1, strippedOccurrences.size)
                }
                return MatchResult(strippedOccurrences[0], strippedOccurrences[0] + strippedOldString.length, 1)
            }
        }

        // 2. Match ignoring \r
        val cleanOldString = oldString.replace("\r", "")
        /**
         * Ambiguity is decided on CR-free copies. For text "a\r\nb" and target "a\nb" there is one
         * clean hit, and the original span is [0,4), covering the "\r".
         */
        val cleanText = text.replace("\r", "")
        val cleanOccurrences = findOccurrences(cleanText, cleanOldString)
        if (cleanOccurrences.size == 1) {
            // Map clean index back to original text index
            val origIdx = indexOfIgnoringCr(text, cleanOldString)
            if (origIdx != -1) {
                return MatchResult(origIdx, endIndexIgnoringCr(text, origIdx, cleanOldString.length), 1)
            }
        } else if (cleanOccurrences.size > 1) {
            return MatchResult(-1, -1, cleanOccurrences.size)
        }

        return null
    }

    /**
     * Gives each line's start position in the joined text: lines ["ab","c"] give [0,3], counting
     * one char for each "\n".
     */
    private fun computeLineOffsets(lines: List<String>): List<Int> {
        val list = mutableListOf<Int>()
        var currentOffset = 0
        for (line in lines) {
            list.add(currentOffset)
            currentOffset += line.length + 1 // +1 for \n character
        }
        return list
    }

    /**
     * Collects start positions of non-overlapping hits, moving past each one, so "aaaa" with "aa"
     * gives [0,2]; an empty pattern gives an empty list.
     */
    private fun findOccurrences(text: String, pattern: String): List<Int> {
        if (pattern.isEmpty()) return emptyList()
        val list = mutableListOf<Int>()
        var startIdx = 0
        while (true) {
            val idx = text.indexOf(pattern, startIdx)
            if (idx == -1) break
            list.add(idx)
            startIdx = idx + maxOf(1, pattern.length)
        }
        return list
    }

    private fun getLineNumberForOffset(text: String, offset: Int): Int {
        val safeOffset = minOf(offset, text.length)
        var lineNum = 1
        for (i in 0 until safeOffset) {
            if (text[i] == '\n') {
                lineNum++
            }
        }
        return lineNum
    }

    /**
     * Removes a leading number plus ":" or "|" and at most one space from each line: "  12: foo"
     * and "7| bar" become "foo" and "bar", while "12:   foo" keeps two spaces.
     */
    private fun stripLineNumberPrefixes(text: String): String {
        val prefixRegex = Regex("^\\s*\\d+[:|]\\s?")
        return text.lines().joinToString("\n") { line ->
            prefixRegex.replace(line, "")
        }
    }

    /**
     * Finds needleNoCr in haystack while skipping every "\r" in haystack and returns the haystack
     * index of the first matched char; an empty needle returns 0.
     */
    private fun indexOfIgnoringCr(haystack: String, needleNoCr: String): Int {
        if (needleNoCr.isEmpty()) return 0
        var startIdx = -1
        var matchIdx = 0
        
        var i = 0
        while (i < haystack.length) {
            if (haystack[i] == '\r') {
                i++
                continue
            }
            
            // Needle characters are compared in order against the non-CR characters only, so a
            // match can span "\r" characters in haystack.
            if (haystack[i] == needleNoCr[matchIdx]) {
                if (matchIdx == 0) {
                    startIdx = i
                }
                matchIdx++
                if (matchIdx == needleNoCr.length) {
                    return startIdx
                }
            } else {
                // After a partial match fails, scanning restarts one past the partial match's
                // start, so "aab" is still found at index 1 in "aaab".
                if (startIdx != -1) {
                    // Reset and backtrack to startIdx + 1
                    i = startIdx
                    startIdx = -1
                    matchIdx = 0
                }
            }
            i++
        }
        return -1
    }

    // End offset in haystack after consuming needleLength non-CR characters from start
    private fun endIndexIgnoringCr(haystack: String, start: Int, needleLength: Int): Int {
        // For "a\r\nb" from 0 with length 3, "a", "\n" and "b" are counted and "\r" is passed
        // over, giving 4.
        var i = start
        var consumed = 0
        while (i < haystack.length && consumed < needleLength) {
            if (haystack[i] != '\r') consumed++
            i++
        }
        // The result is one past the last counted char; a "\r" right after it is not included.
        return i
    }

    /**
     * Executes web page fetch, cleaning HTML tags to compact markdown text.
     */
    suspend fun executeFetchWebPage(toolCall: ToolCallRequest): ToolCallResult = withContext(Dispatchers.IO) {
        // Fetches one URL, converts the HTML body to markdown-like text and caps its length.
        val urlStr = toolCall.parsedArguments["url"] ?: return@withContext ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = false,
            output = "",
            error = "Missing required parameter 'url'."
        )

        try {
            // The cap defaults to 8000 chars when desired_max_characters is missing or not a
            // number.
            val desiredContentChars = toolCall.parsedArguments["desired_max_characters"]?.toIntOrNull() ?: 8000

            // OkHttp's url() throws IllegalArgumentException for text that is not an http or https
            // URL, and the catch below reports it as a fetch error.
            val request = okhttp3.Request.Builder()
                .url(urlStr)
                .addHeader("User-Agent", "Klix-Code/1.0 (Mobile AI Agent)")
                .build()

            // use closes the response on every path, including the early non-2xx return; redirects
            // are already followed by the client.
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return@withContext ToolCallResult(
                        toolCallId = toolCall.id,
                        name = toolCall.name,
                        isSuccess = false,
                        output = "",
                        error = "Failed to read web page from '$urlStr' (HTTP ${resp.code})"
                    )
                }

                // The whole body is read into memory and converted before truncation is applied.
                val rawBody = resp.body?.string() ?: throw Exception("Empty response body")
                
                // Strip HTML, returning plain compact markdown
                val md = convertHtmlToMarkdown(rawBody)
                
                // A 12000-char result with the default cap keeps its first 8000 chars and gets the
                // warning appended.
                val truncated = if (md.length > desiredContentChars) {
                    md.substring(0, desiredContentChars) + "\n\n[Warning: Content truncated due to length limits]"
                } else {
                    md
                }

                ToolCallResult(
                    toolCallId = toolCall.id,
                    name = toolCall.name,
                    isSuccess = true,
                    output = truncated
                )
            }
        } catch (e: Exception) {
            // Any exception, from network, body reading or parsing, ends here as a failed result.
            ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Web page fetch error: ${e.message}"
            )
        }
    }

    /**
     * Searches using DuckDuckGo html search and returns titles, URLs, and content snippets.
     */
    suspend fun executeSearchWeb(toolCall: ToolCallRequest): ToolCallResult = withContext(Dispatchers.IO) {
        // Queries the DuckDuckGo HTML endpoint and formats up to num_results hits with title, URL
        // and snippet.
        val query = toolCall.parsedArguments["query"] ?: return@withContext ToolCallResult(
            toolCallId = toolCall.id,
            name = toolCall.name,
            isSuccess = false,
            output = "",
            error = "Missing required parameter 'query'."
        )

        try {
            // num_results is at least 1 and defaults to 5; no upper bound is set here.
            val maxResults = toolCall.parsedArguments["num_results"]?.toIntOrNull()?.coerceAtLeast(1) ?: 5
            val desiredContentChars = toolCall.parsedArguments["desired_max_characters"]?.toIntOrNull() ?: 10000

            // URLEncoder uses form encoding, so "kotlin flow" becomes "kotlin+flow" in the query
            // string.
            val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
            val searchUrl = "https://html.duckduckgo.com/html/?q=$encodedQuery"

            val request = okhttp3.Request.Builder()
                .url(searchUrl)
                .addHeader("User-Agent", "Klix-Code/1.0 (Mobile AI Agent)")
                .build()

            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return@withContext ToolCallResult(
                        toolCallId = toolCall.id,
                        name = toolCall.name,
                        isSuccess = false,
                        output = "",
                        error = "Search failed at DuckDuckGo (HTTP ${resp.code})"
                    )
                }

                val rawHtml = resp.body?.string() ?: throw Exception("Empty search response")
                // parseDuckDuckGoHtml may return fewer than maxResults because it drops hits
                // without a title or URL.
                val parsedResults = parseDuckDuckGoHtml(rawHtml, maxResults)

                // No parsed results is a success with a message rather than an error.
                if (parsedResults.isEmpty()) {
                    return@withContext ToolCallResult(
                        toolCallId = toolCall.id,
                        name = toolCall.name,
                        isSuccess = true,
                        output = "No matches found for query: '$query'"
                    )
                }

                // Each hit becomes a numbered block of title, URL and snippet followed by a blank
                // line.
                val builder = StringBuilder()
                builder.append("Search Results for '$query':\n\n")
                parsedResults.forEachIndexed { index, res ->
                    builder.append("${index + 1}. ${res.title}\n")
                    builder.append("URL: ${res.url}\n")
                    builder.append("Snippet: ${res.snippet}\n\n")
                }

                val output = builder.toString()
                // Truncation counts the formatted text, so it can cut inside a block; trim then
                // removes the trailing blank lines.
                val truncated = if (output.length > desiredContentChars) {
                    output.substring(0, desiredContentChars) + "\n\n[Warning: Search output truncated]"
                } else {
                    output
                }

                ToolCallResult(
                    toolCallId = toolCall.id,
                    name = toolCall.name,
                    isSuccess = true,
                    output = truncated.trim()
                )
            }
        } catch (e: Exception) {
            ToolCallResult(
                toolCallId = toolCall.id,
                name = toolCall.name,
                isSuccess = false,
                output = "",
                error = "Web search error: ${e.message}"
            )
        }
    }

    /**
     * Verifies the Workspace state of modified files (linting/syntax check) to return immediate Context feedback to LLM.
     */
    suspend fun verifyWorkspace(
        rootTreeUri: Uri?,
        modifiedPaths: Set<String>
    ): String? {
        // null means there is nothing to report, both here and when every check passes.
        if (modifiedPaths.isEmpty()) return null

        val lintErrors = mutableListOf<String>()

        // 1. Scan and validate JSON syntax for any .json files
        for (path in modifiedPaths) {
            // JSON files are checked in-process by parsing, without the execution provider.
            if (path.endsWith(".json", ignoreCase = true)) {
                // Without a root only the JSON check is skipped; the script checks below still run
                // with the same path strings.
                if (rootTreeUri == null) continue
                val node = repository.findDocumentByPath(rootTreeUri, path) ?: continue
                val raw = repository.readFile(node.uri)
                // Text is valid if it parses as an object or as an array; when both fail, the
                // reported message comes from the object attempt.
                try {
                    JSONObject(raw)
                } catch (e: Exception) {
                    try {
                        JSONArray(raw)
                    } catch (e2: Exception) {
                        lintErrors.add("JSON Syntax Error in '$path': ${e.message}")
                    }
                }
            }
        }

        // 2. Run syntax checkers for scripts through the execution provider
        for (path in modifiedPaths) {
            // Quoting keeps paths with spaces or quotes as a single shell argument.
            val quotedPath = shellQuote(path)
            // Only .py, .js, .mjs, .sh and .bash files get a checker; every other path, .json
            // included, yields null and is skipped here.
            val command = when {
                // python is run only if there is no python3 command, so a syntax error from python3
                // is not replaced by python's 'not found'. 2>&1 puts compiler messages into the
                // combined output.
                path.endsWith(".py", ignoreCase = true) -> {
                    "if command -v python3 >/dev/null 2>&1; then python3 -m py_compile $quotedPath 2>&1; else python -m py_compile $quotedPath 2>&1; fi"
                }
                path.endsWith(".js", ignoreCase = true) || path.endsWith(".mjs", ignoreCase = true) -> {
                    "node -c $quotedPath 2>&1"
                }
                path.endsWith(".sh", ignoreCase = true) || path.endsWith(".bash", ignoreCase = true) -> {
                    "sh -n $quotedPath 2>&1"
                }
                else -> null
            }

            if (command != null) {
                // Each checker runs as its own provider command, one per matching file.
                val liveRes = executionProvider.runCommand(command)
                if (!liveRes.isSuccess) {
                    // Only failing checks are inspected, and failing checks with blank output are
                    // also dropped.
                    val output = liveRes.combinedOutput
                    // A missing interpreter or file is not reported as a syntax error
                    if (!output.contains("not found", ignoreCase = true) && !output.contains("No such file or directory", ignoreCase = true) && output.isNotBlank()) {
                        lintErrors.add("Verification error in '$path':\n$output")
                    }
                }
            }
        }

        // Reports from several files are joined with blank lines into one string.
        return if (lintErrors.isNotEmpty()) {
            lintErrors.joinToString("\n\n")
        } else {
            null
        }
    }

    // Single-quotes a value for the shell so it is passed as one literal argument
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * Converts cleaned HTML to compact plain text / markdown.
     */
    fun convertHtmlToMarkdown(rawHtml: String): String {
        // Order matters. Script, style, svg and noscript bodies are removed first so their
        // contents never reach the text. Code blocks are converted before tags are stripped.
        // Entities are decoded last, so "&lt;div&gt;" survives as literal "<div>" instead of being
        // removed as a tag.
        var md = rawHtml

        // Remove non-content blocks
        md = md.replace(Regex("(?is)<script[^>]*>.*?</script>"), "")
        md = md.replace(Regex("(?is)<style[^>]*>.*?</style>"), "")
        md = md.replace(Regex("(?is)<svg[^>]*>.*?</svg>"), "")
        md = md.replace(Regex("(?is)<noscript[^>]*>.*?</noscript>"), "")

        // Map Code blocks before stripping tags
        // <pre><code>...</code></pre> -> ```\n content \n```
        md = md.replace(Regex("(?is)<pre[^>]*><code[^>]*>(.*?)</code></pre>")) { match ->
            val code = match.groupValues[1].trim()
            "\n```\n$code\n```\n"
        }
        // <code>...</code> -> `content`
        md = md.replace(Regex("(?is)<code[^>]*>(.*?)</code>")) { match ->
            val code = match.groupValues[1]
            "`$code`"
        }

        // Parse Headings
        md = md.replace(Regex("(?is)<h1[^>]*>(.*?)</h1>"), "\n\n# $1\n")
        // Heading text keeps any inner tags until the tag strip below; h4 to h6 all map to "####".
        md = md.replace(Regex("(?is)<h2[^>]*>(.*?)</h2>"), "\n\n## $1\n")
        md = md.replace(Regex("(?is)<h3[^>]*>(.*?)</h3>"), "\n\n### $1\n")
        md = md.replace(Regex("(?is)<h[4-6][^>]*>(.*?)</h[4-6]>"), "\n\n#### $1\n")

        // Paragraphs / line breaks
        md = md.replace(Regex("(?is)<p[^>]*>(.*?)</p>"), "\n\n$1\n")
        // br tags in any form, such as <br>, <br/> or <BR />, become newlines before the remaining
        // tags are stripped.
        md = md.replace(Regex("(?is)<br\\s*/?>"), "\n")

        // Lists bullet points
        md = md.replace(Regex("(?is)<li[^>]*>(.*?)</li>"), "\n* $1")

        // Strip all remaining tags
        md = md.replace(Regex("<[^>]+>"), " ")

        // Decode minimal entities; &amp; last, so "&amp;lt;" stays "&lt;"
        md = md.replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&#x27;", "'")
            .replace("&amp;", "&")

        // Collapse excess newlines and trim
        md = md.replace(Regex("\n{3,}"), "\n\n").trim()
        // "<h2>Hi</h2><p>a &amp; b</p>" traces to "\n\n## Hi\n\n\na & b\n", and the collapse and
        // trim give "## Hi\n\na & b"; other tags become spaces, so "<b>x</b>y" gives "x y".
        return md
    }

    /**
     * A single web search hit.
     */
    data class SearchItem(val title: String, val url: String, val snippet: String)

    /**
     * Pairs the i-th result link with the i-th snippet by position and cleans each field; the
     * limit is applied before filtering, so dropped entries are not replaced.
     */
    fun parseDuckDuckGoHtml(html: String, maxResults: Int): List<SearchItem> {
        val items = mutableListOf<SearchItem>()
        
        // DuckDuckGo search item structure: <a class="result__a" href="...">title</a>
        // and <a class="result__snippet" ...>snippet</a>
        val linkPattern = Regex("(?is)<a[^>]*class=\"[^\"]*result__a[^\"]*\"[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>")
        /**
         * The link pattern requires the class attribute to appear before href within the tag.
         */
        val snippetPattern = Regex("(?is)<a[^>]*class=\"[^\"]*result__snippet[^\"]*\"[^>]*>(.*?)</a>")

        /**
         * Both patterns are scanned over the whole page and kept as separate ordered lists.
         */
        val linkMatches = linkPattern.findAll(html).toList()
        val snippetMatches = snippetPattern.findAll(html).toList()

        /**
         * A page with fewer links than maxResults yields only as many entries as it has links.
         */
        val limitCount = minOf(linkMatches.size, maxResults)
        for (i in 0 until limitCount) {
            val rawHref = linkMatches[i].groupValues[1]
            val title = linkMatches[i].groupValues[2]
            // A link with no snippet at its position gets an empty snippet rather than being
            // dropped.
            val snippet = if (i < snippetMatches.size) snippetMatches[i].groupValues[1] else ""

            val cleanTitle = cleanHtmlText(title)
            val cleanSnippet = cleanHtmlText(snippet)
            val cleanUrl = extractTargetUrl(rawHref)

            // Entries with a blank title or URL after cleaning are skipped.
            if (cleanUrl.isNotBlank() && cleanTitle.isNotBlank()) {
                items.add(SearchItem(cleanTitle, cleanUrl, cleanSnippet))
            }
        }
        return items
    }

    private fun extractTargetUrl(rawHref: String): String {
        return try {
            if (rawHref.contains("uddg=")) {
                // The uddg value ends at the next "&"; URLDecoder turns escapes like %2F back into
                // characters and "+" into a space.
                val decodedSegment = rawHref.substringAfter("uddg=").substringBefore("&")
                URLDecoder.decode(decodedSegment, "UTF-8")
            } else if (rawHref.startsWith("//")) {
                "https:$rawHref"
            } else {
                rawHref
            }
        } catch (e: Exception) {
            // URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz", and
            // the raw href is returned instead.
            rawHref
        }
    }

    /**
     * Unlike convertHtmlToMarkdown, tags are removed with nothing in their place, so
     * "<b>Kotlin</b> docs" becomes "Kotlin docs"; entities are decoded with &amp; last.
     */
    private fun cleanHtmlText(text: String): String {
        return text.replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&#x27;", "'")
            .replace("&amp;", "&")
            .trim()
    }
}
