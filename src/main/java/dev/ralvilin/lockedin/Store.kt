package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject

/** Helpers for reading JSONArrays of objects / strings. */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Keeps one entry per index, unlike objects(), which drops entries that are not objects.
 */
fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }
