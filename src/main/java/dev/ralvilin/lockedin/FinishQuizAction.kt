/*
 * Records a quiz finish in runtime: stores the gate cooldown time, adds 10 XP per correct answer
 * with at most 20 counted, and keeps the daily streak.
 */
package dev.ralvilin.lockedin

import java.time.LocalDate
import org.json.JSONObject

/** Quiz-Ende: Cooldown-Marke fürs Gate, XP und Streak. */
class FinishQuizAction(private val now: Long, private val correct: Int) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        val r = st.getJSONObject("runtime")
        r.put("lastCompletedAt", now)
         .put("xp", r.optInt("xp") + correct.coerceIn(0, 20) * 10)
        val today = LocalDate.now()
        val last = r.optString("lastDay")
        if (last != today.toString()) {
            // The streak grows only when lastDay was yesterday; otherwise it restarts at 1.
            r.put("streak", if (last == today.minusDays(1).toString()) r.optInt("streak") + 1 else 1)
            r.put("lastDay", today.toString())
        }
    }
}
