/*
 * Supplies source text for study material. wikipedia() tries one language after another and
 * returns the first usable article extract. wiki() searches for the best-matching title, then
 * fetches that page's plain-text extract. fetchUrl() downloads a page, cuts out noisy elements and
 * renders the rest as plain text.
 */
package dev.ralvilin.lockedin

import android.text.Html
import org.json.JSONObject

/** Fetching the source itself: extract a page to plain text, or query Wikipedia. */
object Sources {

    class Found(val text: String, val url: String)

    fun wikipedia(query: String, prefLang: String): Found? {
        // preferred language first, then English as a fallback.
        val lang = prefLang.lowercase().filter { it in 'a'..'z' || it == '-' }.ifEmpty { "nl" }
        /**
         * The sanitised language goes first; for example "NL_be" becomes "nlbe". distinct() stops
         * a second request when that language is already "en".
         */
        for (language in listOf(lang, "en").distinct()) {
            wiki(language, query)?.let { return it }
        }
        return null
    }

    private fun wiki(lang: String, query: String): Found? {
        val api = "https://$lang.wikipedia.org/w/api.php"
        val sr = JSONObject(
            Http.request("$api?action=query&list=search&srlimit=1&format=json&srsearch=${Http.enc(query)}")
        ).optJSONObject("query")?.optJSONArray("search")?.objects()?.firstOrNull() ?: return null
        // A search hit without a title counts as no result, so the next language is tried.
        val title = sr.optString("title").ifEmpty { return null }
        val pages = JSONObject(
            Http.request("$api?action=query&prop=extracts&explaintext=1&redirects=1&format=json&titles=${Http.enc(title)}")
        ).optJSONObject("query")?.optJSONObject("pages") ?: return null
        // The extract response keys its pages by page id, so the first key is taken.
        val key = pages.keys().asSequence().firstOrNull() ?: return null
        val text = pages.optJSONObject(key)?.optString("extract")?.trim() ?: return null
        // Extracts under 300 characters are rejected so that the next language gets a chance;
        // accepted text is capped at 6000 characters.
        if (text.length < 300) return null
        return Found(
            text.take(6000),
            "https://$lang.wikipedia.org/wiki/${Http.enc(title.replace(' ', '_'))}",
        )
    }

    /** Extract plain text from a page: remove scripts, styles and page chrome, then render to text. */
    fun fetchUrl(url: String): String {
        val html = Http.request(url)
        // The \1 backreference makes the closing tag match the opening one. The (?is) flags make
        // the match case-insensitive and let it span newlines.
        val noise = Regex("(?is)<(script|style|nav|header|footer|svg|noscript)\\b[^>]*>.*?</\\1>")
        var t = noise.replace(html, " ")
        t = Html.fromHtml(t, Html.FROM_HTML_MODE_COMPACT).toString()
        t = t.replace('\uFFFC', ' ')                       // object placeholder
        // Only horizontal whitespace collapses here, so newlines survive for the blank-line step
        // below.
        t = t.replace(Regex("[ \\t\\x0B\\f\\r]+"), " ")
        // Runs of blank lines shrink to a single empty line.
        t = t.replace(Regex("\\n\\s*\\n+"), "\n\n")
        return t.trim()
    }
}
