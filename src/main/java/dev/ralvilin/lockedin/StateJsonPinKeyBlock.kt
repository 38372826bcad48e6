package dev.ralvilin.lockedin

import org.json.JSONObject

/** Sort key: the course's pin, or 9 when it is not pinned. */
internal object StateJsonPinKeyBlock : (JSONObject) -> Comparable<*> {
    /**
     * Unpinned courses get 9 and sort after pins 1 to 8; pins of 9 or more tie with or follow
     * them.
     */
    override fun invoke(it: JSONObject): Comparable<*> = if (it.optInt("pin") > 0) it.optInt("pin") else 9
}
