package com.solroro.code.data.agent.provider

import com.solroro.code.data.agent.tools.ToolCallResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP and JSON helpers shared by the three adapters.
 */
internal object ProviderHttp {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * POSTs [body] as JSON on Dispatchers.IO. A non-2xx answer throws with the provider's error
     * message (every format nests it as error.message), else with the raw body.
     */
    suspend fun postJson(url: String, headers: Map<String, String>, body: JSONObject): String = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType()))
        headers.forEach { (k, v) -> builder.header(k, v) }
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                val message = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrNull()
                throw Exception("HTTP ${resp.code}: ${message ?: text.ifBlank { resp.message }}")
            }
            text
        }
    }

    /** The text a tool result is reported to the model with. */
    fun resultText(result: ToolCallResult): String =
        if (result.isSuccess) result.output else "Error: ${result.error ?: result.output}"

    /** Raw arguments as a JSON object; malformed or empty arguments give an empty object. */
    fun argsObject(raw: String): JSONObject = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }

    /** org.json's optString turns JSON null into "null"; this gives null for a missing or null key. */
    fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

    /** A Float as the JSON number it reads as (0.2f -> 0.2, not 0.20000000298). */
    fun Float.asJson(): Double = toString().toDouble()
}
