/*
 * Turns a tool's name, description and parameters into a JSON schema of type object: each
 * parameter becomes a property holding its type and description, and required parameters are
 * collected by name into the required array, which is emitted even when empty.
 */
package com.solroro.code.data.agent.tools

import org.json.JSONArray
import org.json.JSONObject

data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: List<ToolParameter>
) {
    fun toJsonSchema(): JSONObject {
        val schema = JSONObject()
        schema.put("type", "object")
        val properties = JSONObject()
        val requiredArray = JSONArray()

        parameters.forEach { param ->
            val typeObj = JSONObject()
            typeObj.put("type", param.type)
            typeObj.put("description", param.description)
            // items is added only for parameters that set it, such as the replacement_chunks
            // array.
            if (param.items != null) {
                typeObj.put("items", param.items)
            }
            properties.put(param.name, typeObj)
            if (param.required) {
                requiredArray.put(param.name)
            }
        }
        schema.put("properties", properties)
        schema.put("required", requiredArray)
        return schema
    }
}
