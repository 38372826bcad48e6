/*
 * Builds a Markdown progress report for one course from the state object. It starts with a title
 * and a legend, then gives each module of the course a table with one row per topic, taken from
 * Store.topicStats. It ends with a single table that lists every goal of the course's topics.
 * Settings supply both the thresholds quoted in the legend and the bank size passed to topicStats.
 * All dates go through LogbookDay, so unset times print as empty cells.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

// Logboek als Markdown: een tabel per module met de onderwerpen, daarna een
// tabel per leerdoel. now = referentietijd (epoch ms).
internal class Logbook(private val courseId: String, private val now: Long) : (JSONObject) -> String {
    override fun invoke(st: JSONObject): String {
        val s = st.getJSONObject("settings")
        val size = s.optInt("bankSize", 100)
        val sb = StringBuilder()
        val course = Store.course(st, courseId)
        // A missing course does not stop the export; the title falls back to "-".
        sb.appendLine("# LockedIn: voortgang — ${course?.optString("title") ?: "-"}")
        sb.appendLine()
        sb.appendLine("Export ${LogbookDay(now)}"); sb.appendLine()
        // The legend reads the current settings and uses 80, 8 and 80 when a key is absent.
        sb.appendLine("Beheerst = moeilijkheid 8+ van 10 bereikt, met minstens ${s.optInt("masterPct", 80)}% score " +
            "over ${s.optInt("masterN", 8)} antwoorden op moeilijkheid 7+. " +
            "Eindtoets gehaald = minstens ${s.optInt("examPass", 80)}%."); sb.appendLine()
        Store.modules(st).filter { it.optString("courseId") == courseId }.forEach { m ->
            sb.appendLine("## ${m.optString("title")}"); sb.appendLine()
            sb.appendLine("| Onderwerp | Voortgang (%) | Leerdoelen beheerst | Moeilijkheid (gem.) | Goed in één keer (%) | Vragen gezien / bank | Eindtoets |")
            sb.appendLine("| --- | --- | --- | --- | --- | --- | --- |")
            Store.topics(st).filter { it.optString("moduleId") == m.optString("id") }.forEach { t ->
                val x = Store.topicStats(st, t, size)
                val ex = x.optJSONObject("exam")
                // A null firstTry prints as blank rather than 0, and a topic without an exam
                // object gets an empty last cell.
                sb.appendLine("| ${x.optString("title")} | ${x.optInt("pct")} | " +
                    "${x.optInt("mastered")}/${x.optInt("goals")} | " +
                    "${"%.1f".format(x.optDouble("d"))} | " +
                    "${if (x.isNull("firstTry")) "" else x.optInt("firstTry")} | " +
                    "${x.optInt("seen")} / ${x.optInt("questions")} | " +
                    "${if (ex == null) "" else "${ex.optInt("score")}% " +
                        (if (ex.optBoolean("passed")) "gehaald" else "niet gehaald") +
                        " (${LogbookDay(ex.optLong("date"))})"} |")
            }
            sb.appendLine()
        }
        sb.appendLine("## Per leerdoel"); sb.appendLine()
        sb.appendLine("| Onderwerp | Leerdoel | Moeilijkheid | Score (%) | Antwoorden | Beheerst op |")
        sb.appendLine("| --- | --- | --- | --- | --- | --- |")
        // A goal with no answers shows an empty score. Otherwise p is read as a fraction and
        // rounded, so 0.756 gives 76. A mastered time of 0 leaves the date blank.
        Store.topicsOf(st, courseId).forEach { t ->
            Store.goals(st).filter { it.optString("topicId") == t.optString("id") }.forEach { g ->
                sb.appendLine("| ${t.optString("title")} | ${g.optString("title")} | " +
                    "${g.optInt("d", 1)} | ${if (g.optInt("n") > 0) 
                      Math.round(100 * g.optDouble("p", 0.0)) else ""} | " +
                    "${g.optInt("n")} | ${LogbookDay(g.optLong("mastered"))} |")
            }
        }
        return sb.toString()
    }
}
