package dev.ralvilin.lockedin

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Client van het OpenAI-compatibele chat-endpoint uit de instellingen (baseUrl, apiKey, model,
 *  bankModel), via [Http.request]. */
object Llm {

    private fun base(s: JSONObject): String =
        s.optString("baseUrl").trim().trimEnd('/').ifEmpty { throw IOException("Vul eerst het adres van het taalmodel in") }

    /** De model-ids die het endpoint noemt. */
    fun models(): List<String> {
        val s = Store.settings()
        val o = JSONObject(Http.request("${base(s)}/models", apiKey = s.optString("apiKey")))
        return (o.optJSONArray("data") ?: JSONArray()).objects().map { it.optString("id") }.filter { it.isNotEmpty() }
    }

    /** Eén vraag aan het model; geeft het JSON-object uit het antwoord terug. Met [image] (een
     *  data:-URL) gaat de afbeelding mee; [bank] kiest het vragenbank-model als dat is ingesteld. */
    fun chatJson(prompt: String, image: String? = null, readTimeoutMs: Int = 120_000, bank: Boolean = false): JSONObject {
        val s = Store.settings()
        val model = s.optString("bankModel").trim().takeIf { bank && it.isNotEmpty() } ?: s.optString("model")
        val content: Any = if (image == null) prompt else JSONArray()
            .put(JSONObject().put("type", "text").put("text", prompt))
            .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", image)))
        val req = JSONObject().put("model", model)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
        val reply = JSONObject(Http.request("${base(s)}/chat/completions", req.toString(), s.optString("apiKey"), readTimeoutMs))
        val text = reply.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content").orEmpty()
        // Het object kan in een ```-blok of tussen andere tekst staan.
        val from = text.indexOf('{'); val to = text.lastIndexOf('}')
        if (from < 0 || to < from) throw BadOutput("Het model gaf geen JSON terug")
        return try { JSONObject(text.substring(from, to + 1)) } catch (e: JSONException) { throw BadOutput("Het model gaf geen geldige JSON terug") }
    }
}
