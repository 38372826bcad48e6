/*
 * Sends one HTTP request over java.net and returns the response body as text: POST with a JSON
 * body when one is given, otherwise GET, with a bearer key only if it is not blank. A non-2xx
 * status becomes an HttpError holding the status and the first 200 characters of the body, and the
 * finally block disconnects on every path.
 */
package dev.ralvilin.lockedin

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Dunne HTTP-client (java.net, geen client-library). Gooit bij HTTP-fouten een [HttpError] met
 * de status.
 */
object Http {
    /** POST als er een body is, anders GET. Leest hooguit ongeveer 2 miljoen tekens. */
    fun request(url: String, body: String? = null, apiKey: String = "", readTimeoutMs: Int = 30000): String {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10000
            c.readTimeout = readTimeoutMs
            c.setRequestProperty("User-Agent", "LockedIn/0.1 (Android; persoonlijke leer-app)")
            c.setRequestProperty("Accept", "application/json, text/html;q=0.9, */*;q=0.5")
            if (apiKey.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $apiKey")
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            // Error responses are read from errorStream, which can be null; the body then counts
            // as empty.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use {
                val sb = StringBuilder(); val buf = CharArray(8192)
                // The limit is checked before each read, so one read can overshoot it: at
                // 1,999,999 characters, a full 8192-character read ends at 2,008,191.
                while (sb.length < 2_000_000) { val n = it.read(buf); if (n < 0) break; sb.append(buf, 0, n) }
                sb.toString()
            } ?: ""
            if (code !in 200..299) throw HttpError(code, "HTTP $code: ${text.take(200)}")
            return text
        } finally {
            c.disconnect()
        }
    }

    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
