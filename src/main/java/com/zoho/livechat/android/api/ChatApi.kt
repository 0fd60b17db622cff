/*
 * Sends HTTP requests to the chat service over HttpURLConnection and returns the response body as
 * a SalesIQResult of JsonElement. request serialises any body to JSON with Gson; upload streams
 * raw bytes and reports progress. Both go through send. send reads the base URL from the SDK
 * preferences, writes a body only for POST and PUT, and parses the response text. Calls block, so
 * they belong off Android's main thread.
 */
package com.zoho.livechat.android.api

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import json.GsonProvider
import result.SalesIQResult

/**
 * The SDK's HTTP client to the chat service: JSON in and out. The server's base URL is the
 * [SERVER_URL] setting in the SDK's preferences.
 */
object ChatApi {
    const val PREFERENCES = "mobilisten_settings"
    const val SERVER_URL = "server_url"

    /**
     * Throws NullPointerException when the app context is not yet known.
     */
    fun preferences() = MobilistenInitProvider.getAppContext()!!
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun request(method: String, path: String, body: Any? = null): SalesIQResult<JsonElement> =
        send(method, path, "application/json") { stream ->
            body?.let { stream.write(GsonProvider.gson().toJson(it).toByteArray()) }
        }

    /** Uploads [input] as the request body, reporting the bytes written so far to [onProgress]. */
    fun upload(path: String, input: InputStream, onProgress: (Long) -> Unit): SalesIQResult<JsonElement> =
        send("POST", path, "application/octet-stream") { stream ->
            val buffer = ByteArray(8192)
            // Progress is cumulative. With a 20000-byte input and reads that fill the buffer,
            // onProgress gets 8192, 16384 and then 20000.
            var written = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                stream.write(buffer, 0, read)
                written += read
                onProgress(written)
            }
        }

    private fun send(
        method: String,
        path: String,
        contentType: String,
        writeBody: (java.io.OutputStream) -> Unit
    ): SalesIQResult<JsonElement> = try {
        // This return ends with Error(-1) without opening a connection.
        val baseUrl = preferences().getString(SERVER_URL, null)
            ?: return SalesIQResult.Error(-1, "No server configured")
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", contentType)
        // A body passed with GET or DELETE is ignored, because writeBody is never called for them.
        if (method == "POST" || method == "PUT") {
            connection.doOutput = true
            connection.outputStream.use(writeBody)
        }
        val code = connection.responseCode
        // Codes of 400 and up read the error stream, which may be null; the text is then empty.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // An empty response becomes "{}", so fromJson gives an empty JsonObject instead of null;
        // malformed JSON throws and ends in the catch as Error(-1).
        val json = GsonProvider.gson().fromJson(text.ifEmpty { "{}" }, JsonElement::class.java)
        if (code < 400) {
            SalesIQResult.Success(json)
        } else {
            // The error body's code and message fields take precedence over the HTTP status. A
            // body that is not an object, such as an array, keeps the HTTP status and a null
            // message.
            val error = json as? JsonObject
            SalesIQResult.Error(
                error?.get("code")?.asInt ?: code,
                error?.get("message")?.asString
            )
        }
    } catch (e: Exception) {
        SalesIQResult.Error(-1, e.message, e)
    }
}
