/*
 * Defines the catalogue of agent tools as ToolDefinition values, each a name, a description and
 * typed parameters that ToolDefinition.toJsonSchema turns into a JSON schema. ALL_TOOLS holds all
 * ten definitions, and SUBAGENT_TOOLS holds a six-tool subset that leaves out invoke_subagent and
 * the three file-writing tools. isDestructive classifies a tool by its name string alone.
 * parseArguments turns the raw argument text of a call into the flat Map<String, String> shape
 * that ToolCallRequest.parsedArguments holds.
 */
package com.solroro.code.data.agent.tools

import org.json.JSONArray
import org.json.JSONObject

object AgentTools {

    /**
     * The line bounds are typed integer in the schema, but parseArguments returns every argument
     * as a string, so they arrive as text such as "12".
     */
    val READ_FILE = ToolDefinition(
        name = "read_file",
        description = "Read the content of a file in the workspace by its relative path. Supports line-range slicing with 1-indexed line numbers.",
        parameters = listOf(
            ToolParameter("path", "string", "The relative path to the file from the workspace root (e.g., 'src/Main.kt' or 'package.json').", true),
            ToolParameter("start_line", "integer", "Optional 1-indexed line number to start reading from.", false),
            ToolParameter("end_line", "integer", "Optional 1-indexed line number to stop reading at (inclusive).", false)
        )
    )

    val WRITE_FILE = ToolDefinition(
        name = "write_file",
        description = "Create a new file or completely overwrite an existing file with the provided content.",
        parameters = listOf(
            ToolParameter("path", "string", "The relative path to the file from the workspace root.", true),
            ToolParameter("content", "string", "The complete text content to write into the file.", true)
        )
    )

    /**
     * Only path, old_string and new_string are required; the line range is an optional narrowing.
     */
    val EDIT_FILE = ToolDefinition(
        name = "edit_file",
        description = "Perform a targeted replacement in an existing file by replacing old_string with new_string. Optional start_line and end_line restrict replacement to a specific line range.",
        parameters = listOf(
            ToolParameter("path", "string", "The relative path to the file to edit.", true),
            ToolParameter("old_string", "string", "The exact sequence of characters/lines to be replaced.", true),
            ToolParameter("new_string", "string", "The replacement content.", true),
            ToolParameter("start_line", "integer", "Optional starting line number (1-indexed) containing the target content.", false),
            ToolParameter("end_line", "integer", "Optional ending line number (1-indexed) containing the target content.", false)
        )
    )

    /**
     * This is the only definition with an array parameter; its element schema is passed through
     * items and copied verbatim by toJsonSchema, and after parseArguments the whole array reaches
     * the caller as its JSON text.
     */
    val MULTI_REPLACE_FILE_CONTENT = ToolDefinition(
        name = "multi_replace_file_content",
        description = "Perform multiple non-contiguous or contiguous replacements in an existing file in a single atomic operation.",
        parameters = listOf(
            ToolParameter("path", "string", "The relative path to the file to edit.", true),
            ToolParameter("replacement_chunks", "array", "List of replacement chunks, each specifying old_string and new_string, with optional start_line and end_line.", true,
                items = JSONObject().apply {
                    put("type", "object")
                    val props = JSONObject()
                    props.put("old_string", JSONObject().put("type", "string").put("description", "The exact content to replace in this chunk."))
                    props.put("new_string", JSONObject().put("type", "string").put("description", "The replacement content."))
                    props.put("start_line", JSONObject().put("type", "integer").put("description", "Optional 1-indexed starting line number."))
                    props.put("end_line", JSONObject().put("type", "integer").put("description", "Optional 1-indexed ending line number."))
                    put("properties", props)
                    // Each chunk must carry the two strings, while start_line and end_line may be
                    // left out per chunk.
                    put("required", JSONArray().put("old_string").put("new_string"))
                }
            )
        )
    )

    /**
     * With no required parameter, toJsonSchema emits an empty required array for this tool.
     */
    val LIST_DIR = ToolDefinition(
        name = "list_dir",
        description = "List files and subdirectories in the specified workspace directory.",
        parameters = listOf(
            ToolParameter("path", "string", "The relative directory path to list (use '.' or empty for workspace root).", false)
        )
    )

    val SEARCH_FILES = ToolDefinition(
        name = "search_files",
        description = "Search for a query string or pattern across text files in the workspace.",
        parameters = listOf(
            ToolParameter("query", "string", "The search text or pattern to find.", true),
            ToolParameter("path", "string", "Optional subfolder path to limit search scope.", false)
        )
    )

    /**
     * This tool appears in SUBAGENT_TOOLS and is also one of the names isDestructive reports as
     * true.
     */
    val RUN_COMMAND = ToolDefinition(
        name = "run_command",
        description = "Execute a shell command inside the local execution environment.",
        parameters = listOf(
            ToolParameter("command", "string", "The shell command to execute.", true)
        )
    )

    /**
     * The default of 10000 exists only in the description text; nothing in this definition applies
     * it.
     */
    val FETCH_WEB_PAGE = ToolDefinition(
        name = "fetch_web_page",
        description = "Fetch content from a web URL and convert it into clean, readable text/markdown for documentation and reference.",
        parameters = listOf(
            ToolParameter("url", "string", "The HTTP or HTTPS URL to fetch content from.", true),
            ToolParameter("max_length", "integer", "Optional maximum character length to return (default: 10000).", false)
        )
    )

    /**
     * The default of 5 and the cap of 10 are stated only in the description, not enforced here.
     */
    val SEARCH_WEB = ToolDefinition(
        name = "search_web",
        description = "Search the web for up-to-date documentation, APIs, error solutions, and code references.",
        parameters = listOf(
            ToolParameter("query", "string", "The web search query.", true),
            ToolParameter("max_results", "integer", "Optional maximum number of search results to return (default: 5, max: 10).", false)
        )
    )

    /**
     * Meta-tool — lets the main agent spawn a bounded subagent for exploration or investigation.
     * The subagent returns a summary report.
     */
    val INVOKE_SUBAGENT = ToolDefinition(
        name = "invoke_subagent",
        description = "Spawn an isolated subagent to perform an exploration, research, or multi-step investigation task. " +
            "The subagent runs independently and returns a synthesized summary report back to you, keeping your main context window clean.",
        parameters = listOf(
            ToolParameter("task", "string", "The clear, actionable task for the subagent to perform.", true),
            ToolParameter("max_turns", "integer", "Optional maximum turn budget for the subagent (default: 8, max: 15).", false)
        )
    )

    /** Tools available to subagents */
    val SUBAGENT_TOOLS = listOf(READ_FILE, LIST_DIR, SEARCH_FILES, FETCH_WEB_PAGE, SEARCH_WEB, RUN_COMMAND)

    /**
     * Order here is the order the definitions are listed in; this list, unlike SUBAGENT_TOOLS,
     * includes every file-mutating tool and invoke_subagent.
     */
    val ALL_TOOLS = listOf(
        READ_FILE,
        WRITE_FILE,
        EDIT_FILE,
        MULTI_REPLACE_FILE_CONTENT,
        LIST_DIR,
        SEARCH_FILES,
        RUN_COMMAND,
        FETCH_WEB_PAGE,
        SEARCH_WEB,
        INVOKE_SUBAGENT
    )

    /**
     * Matches are exact and case-sensitive against five names, including multi_replace, which no
     * definition here uses; any other name, including read_file or an empty string, gives false.
     */
    fun isDestructive(toolName: String): Boolean {
        return toolName in listOf("write_file", "edit_file", "multi_replace_file_content", "multi_replace", "run_command")
    }

    fun parseArguments(rawJson: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // Strips a Markdown code fence around the JSON, for example
        // "```json\n{\"path\":\"a\"}\n```" becomes {"path":"a"}; removeSurrounding only acts when
        // both the prefix and the suffix are present, so unfenced text passes through unchanged.
        val cleaned = rawJson.trim().removeSurrounding("```json", "```").removeSurrounding("```", "```").trim()
        // Blank text and the literal {} skip parsing; "{ }" with a space still parses and also
        // yields an empty map.
        if (cleaned.isBlank() || cleaned == "{}") return map
        try {
            // Text that is not a JSON object, such as [1] or truncated output, makes this
            // constructor throw, and the catch leaves the map empty.
            val json = JSONObject(cleaned)
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val opt = json.opt(k)
                // Every value is flattened to text: {"start_line":3,"ok":true,"x":null} becomes
                // start_line="3", ok="true", x="", and nested objects or arrays become their JSON
                // string.
                map[k] = if (opt != null && opt != JSONObject.NULL) opt.toString() else ""
            }
        } catch (e: Exception) {
            // malformed JSON yields an empty map
        }
        return map
    }
}
