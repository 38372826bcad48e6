/*
 * Orders JSON objects in ascending order of the value Store.diff returns for each.
 */
package dev.ralvilin.lockedin

import kotlin.comparisons.compareValues
import org.json.JSONObject

// Comparator op moeilijkheid.
internal class DiffComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(Store.diff(a), Store.diff(b))
}
