/*
 * Rebuilds one course's modules and topics inside the state object from parsed modules, reusing
 * old IDs by title so progress survives. Afterwards, goals on vanished topics are dropped, the
 * bank is pruned and the course's name, time and markdown are set.
 */
package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject

/** Replace one course's module/topic tree with parsed modules, preserving IDs etc. */
internal class ReplacePlanBlock(
    private val courseId: String,
    private val mods: List<Store.ModuleSpec>,
    private val name: String,
    private val md: String
) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        // Does nothing when the course is missing.
        val c = Store.course(st, courseId) ?: return
        val mine = { o: JSONObject -> o.optString("courseId") == courseId }
        val oldTopics = Store.topics(st).filter(mine)
        val oldMods = Store.modules(st).filter(mine)
        val modArr = JSONArray()
        val topArr = JSONArray()
        // Other courses' modules and topics are copied unchanged; this course's are rebuilt below.
        Store.modules(st).filterNot(mine).forEach { modArr.put(it) }
        Store.topics(st).filterNot(mine).forEach { topArr.put(it) }
        for (m in mods) {
            val mid = oldMods.firstOrNull { it.optString("title") == m.title }
                ?.optString("id") ?: Store.newId()
            modArr.put(
                JSONObject().put("id", mid).put("title", m.title).put("courseId", courseId)
            )
            for (t in m.topics) {
                // Topic lookup spans all old topics of the course, not just the same module, so a
                // topic moved between modules keeps its ID.
                val prev = oldTopics.firstOrNull {
                    it.optString("title").equals(t.title, ignoreCase = true)
                }
                val changed = prev == null || prev.optString("source") != t.text
                val o = prev ?: JSONObject().put("id", Store.newId())
                o.put("moduleId", mid).put("title", t.title).put("source", t.text)
                    .put("courseId", courseId)
                // New or re-sourced topics lose goal and bank progress; a matching title with
                // identical text keeps goalsDone.
                if (changed) o.put("goalsDone", false).put("bankDone", JSONObject()).put("bankFails", JSONObject())
                topArr.put(o)
            }
        }
        val keepTopics = topArr.objects().map { it.optString("id") }.toSet()

        st.put("modules", modArr).put("topics", topArr)
        val gs = JSONArray()
        Store.goals(st)
            .filter { keepTopics.contains(it.optString("topicId")) }
            .forEach { gs.put(it) }
        st.put("goals", gs)
        Store.pruneBank(st)
        c.put("name", name).put("at", System.currentTimeMillis()).put("md", md)
    }
}
