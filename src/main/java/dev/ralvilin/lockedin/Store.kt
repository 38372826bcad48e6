package dev.ralvilin.lockedin

import android.content.Context
import java.io.File
import java.util.UUID
import kotlin.random.Random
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

/** Owner of the app's persisted data.
 *
 *  state.json holds ONE JSONObject (`state`): settings, runtime, status, the domain arrays
 *  (courses, modules, topics, goals) and the per-question progress map (qprog). The question
 *  bank lives apart in bank.json. Every access runs under one lock; write() persists `state`
 *  (write-to-temp + rename) after its block returns. */
object Store {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000. All due, reviewAt and lastSeen values are epoch
     * milliseconds.
     */
    const val DAY = 86_400_000L

    private lateinit var bankFile: File

    private lateinit var stateFile: File

    /** Leitner box -> days until the question is due again. */
    private val INTERVALS = longArrayOf(0L, 0L, DAY, 3 * DAY, 7 * DAY, 21 * DAY)
    /** Review intervals of a mastered goal: 1 week, 3 weeks, 7 weeks. */
    private val REVIEW = longArrayOf(7 * DAY, 21 * DAY, 49 * DAY)

    val READY: Set<String> = setOf("plan", "wiki", "url", "tekst", "model")
    /**
     * gateSkip() returns these in both of its cases, so they never reach the gate.
     */
    internal val APP_ONLY: Set<String> = setOf("photo")
    internal val SLOW: Set<String> = setOf("draw", "open", "photo", "code")

    private var state = JSONObject()
    /** bank.json["questions"], held in memory. A question's `difficulty` is an absolute
     *  1..10 scale; `src` records where it came from (e.g. gen, bank).
     *  The index maps every entry by id. */
    internal var bank = JSONArray()
    /**
     * Must match `bank`. reindex() rebuilds it after the bank is replaced, and additions update it
     * one entry at a time. answerIn and questionCopy look questions up only here.
     */
    internal val bankIndex = HashMap<String, JSONObject>()

    val COURSE_SETTINGS: List<String> = listOf("perQuiz", "bankSize", "qLang", "sourceMode", "wikiLang",
        "masterPct", "masterN", "examSize", "examPass")

    /**
     * This locks the Store object, the same lock read() and write() take.
     */
    @Synchronized
    fun init(ctx: Context) {
        // Runs once per process. Later calls return at once and keep the first Context's files.
        if (::stateFile.isInitialized) return
        stateFile = File(ctx.filesDir, "state.json")
        bankFile = File(ctx.filesDir, "bank.json")
        // A missing or unreadable state.json starts from an empty object. The defaults below
        // refill it, and the next save overwrites the file.
        state = runCatching { JSONObject(stateFile.readText()) }.getOrDefault(JSONObject())
        bank = runCatching { JSONObject(bankFile.readText()).optJSONArray("questions") }
            .getOrNull() ?: JSONArray()
        obj("settings").run {
            initDefault("enabled", true); initDefault("baseUrl", "")
            initDefault("apiKey", ""); initDefault("model", ""); initDefault("bankModel", "")
            initDefault("bankSize", 100); initDefault("cooldownMin", 60); initDefault("perQuiz", 3)
            initDefault("delayMs", 800)
            initDefault("sourceMode", "wiki"); initDefault("wikiLang", "nl")
            initDefault("drawEnabled", false)
            initDefault("openInGate", true)
            initDefault("masterPct", 80); initDefault("masterN", 8)
            initDefault("qLang", "")          // '' = automatic
            initDefault("examSize", 20); initDefault("examPass", 80)
            initDefault("mode", "local"); initDefault("serverUrl", "")
            initDefault("token", ""); initDefault("userName", "")
            initDefault("exercise", true)
        }
        obj("runtime")
        obj("status")
        // These containers must exist before migrate(), which reads them with
        // getJSONObject/getJSONArray and throws on a missing key.
        arr("courses"); arr("modules"); arr("topics"); arr("goals"); obj("qprog")
        // migrate() must run first, because it may name a new module after the old root plan,
        // which migrateCourses() removes.
        migrate()
        migrateCourses()
        // Runs after both migrations, since migrate() appends to the bank.
        reindex()
        Remote.init(ctx)
    }

    /** Add a default to settings when ABSENT only — an explicit stored value
     *  (including false) always survives. */
    private fun JSONObject.initDefault(k: String, v: Any) { if (!has(k)) put(k, v) }

    /** One-time migration to courses: if 'courses' is empty, but there is a plan
     *  or modules (a pre-courses install), we make a course out of the plan and attach all
     *  modules/topics to it. Idempotent: once courses exist, nothing is added. */
    private fun migrateCourses() {
        val courses = arr("courses"); val oldPlan = state.optJSONObject("plan")
        if (courses.length() == 0 && (oldPlan != null || arr("modules").length() > 0)) {
            // A missing or empty plan name falls back to "Plan". The title drops the part after
            // the last dot, e.g. "notes.md" becomes "notes"; a name without a dot stays whole.
            val name = oldPlan?.optString("name")?.takeIf { it.isNotEmpty() } ?: "Plan"
            courses.put(JSONObject().put("id", newId())
                .put("title", name.substringBeforeLast('.')).put("name", name)
                .put("at", oldPlan?.optLong("at") ?: 0L)
                .put("md", oldPlan?.optString("md") ?: "").put("pin", 1))
        }
        // The old plan is removed on every start, and its removal alone is a reason to save.
        val hadPlan = state.remove("plan") != null
        // Modules and topics without a courseId are attached to the first course.
        val anyCourse = courses.optJSONObject(0)?.optString("id") ?: return
        // Only a change is saved, so a normal start does not rewrite state.json.
        var fixed = hadPlan
        (modules(state) + topics(state)).forEach {
            if (!it.has("courseId")) { it.put("courseId", anyCourse); fixed = true }
        }
        // This is called outside write(); init() already holds the same lock.
        if (fixed) save()
    }

    /** One-time migration to the refactored model. Runs only while state still carries
     *  the old root 'questions' array: goals without 'topicId' get a topic per section on
     *  the first (or a new default) module, goals without 'd' get one from their level, and
     *  the old questions move into the bank with their progress split off into qprog. */
    private fun migrate() {
        // The root questions array marks an old install. It is removed below, so this migration
        // runs only once.
        val old = state.optJSONArray("questions") ?: return   // nothing old to migrate
        val prog = state.getJSONObject("qprog"); val goals = goals(state)
        val topics = state.getJSONArray("topics"); val modules = state.getJSONArray("modules")
        val modId = if (modules.length() > 0) modules.getJSONObject(0).optString("id") else
            newId().also { modules.put(JSONObject().put("id", it)
                .put("title", state.optJSONObject("plan")?.optString("name")?.substringBeforeLast('.') ?: "Plan")) }
        val topicFor = HashMap<String, String>()   // section -> topic id (old goals had a section)
        goals.forEach { g ->
            if (!g.has("topicId")) {
                val sect = g.optString("section").ifEmpty { "Overig" }
                topicFor.getOrPut(sect) { newId().also { tid ->
                    topics.put(JSONObject().put("id", tid).put("moduleId", modId).put("title", sect)
                        .put("source", "").put("goalsDone", true)) } }.also { g.put("topicId", it) }
            }
            // Old goal level 1, 2, 3+ becomes d 1, 4, 7. A missing level counts as 1.
            if (!g.has("d")) g.put("d", when (g.optInt("level", 1)) { 1 -> 1; 2 -> 4; else -> 7 })
        }
        val topicOf = goals.associate { it.optString("id") to it.optString("topicId") }
        for (q in old.objects()) {
            val qid = q.optString("id")
            // Progress moves to qprog, keyed by question id. Missing fields default to box 1 and
            // zero counts.
            prog.put(qid, JSONObject().put("box", q.optInt("box", 1)).put("seen", q.optInt("seen"))
                .put("due", q.optLong("due")).put("nRight", q.optInt("nRight"))
                .put("nWrong", q.optInt("nWrong")).put("retired", q.optBoolean("retired")))
            listOf("box", "seen", "due", "nRight", "nWrong", "retired").forEach { q.remove(it) }
            // Old question level 1, 2, 3+ becomes difficulty 2, 5, 8, one above its goal's new d.
            // An unseen level-1 question therefore enters the pool only once d reaches 2.
            val d = when (q.optInt("level", 1)) { 1 -> 2; 2 -> 5; else -> 8 }
            q.put("difficulty", d).put("topicId", topicOf[q.optString("goalId")] ?: "").put("src", "gen")
            bank.put(q)
        }
        state.remove("questions")
        // The bank is written before state, which still holds the old array until this save.
        saveBank(); save()
    }

    private fun obj(key: String) = state.optJSONObject(key) ?: JSONObject().also { state.put(key, it) }
    private fun arr(key: String) = state.optJSONArray(key) ?: JSONArray().also { state.put(key, it) }

    /**
     * Rebuilt from scratch. Of two entries sharing an id, the later one wins.
     */
    private fun reindex() {
        bankIndex.clear()
        bank.objects().forEach { s -> bankIndex[s.optString("id")] = s }
    }
    private fun save() {
        // The rename replaces state.json in one step, so a crash while writing leaves the previous
        // file in place.
        val tmp = File(stateFile.parentFile, "state.tmp"); tmp.writeText(state.toString()); tmp.renameTo(stateFile)
    }

    /** Bank write-through. Caller holds the lock. */
    internal fun saveBank() {
        val tmp = File(bankFile.parentFile, "bank.tmp")
        tmp.writeText(JSONObject().put("questions", bank).toString()); tmp.renameTo(bankFile)
    }

    // ---------- concurrency discipline ----------
    //
    // One lock serializes every access to `state` and the bank.

    /** Run [block] under the global lock over the ONE root map. Does NOT persist. */
    @Synchronized
    fun <T> read(block: (JSONObject) -> T): T = block(state)

    /** Run [block] under the lock and persist the root map when it returns normally. */
    @Synchronized
    fun <T> write(block: (JSONObject) -> T): T = block(state).also { save() }

    /**
     * 8 hex characters taken from a random UUID, e.g. "3f9a1c02".
     */
    fun newId(): String = UUID.randomUUID().toString().take(8)

    // ---------- root-map collections (all access is under the global lock) ----------
    // These return live objects of the tree; callers must not let them escape the lock.

    internal fun goals(st: JSONObject): List<JSONObject> = st.getJSONArray("goals").objects()
    internal fun topics(st: JSONObject): List<JSONObject> = st.getJSONArray("topics").objects()
    internal fun modules(st: JSONObject): List<JSONObject> = st.getJSONArray("modules").objects()
    internal fun courses(st: JSONObject): List<JSONObject> = st.getJSONArray("courses").objects()
    internal fun course(st: JSONObject, id: String): JSONObject? = courses(st).firstOrNull { it.optString("id") == id }
    internal fun topicsOf(st: JSONObject, courseId: String) = topics(st).filter { it.optString("courseId") == courseId }
    internal fun goalsOf(st: JSONObject, courseId: String): List<JSONObject> {
        val tids = topicsOf(st, courseId).map { it.optString("id") }.toSet()
        return goals(st).filter { it.optString("topicId") in tids }
    }
    internal fun goal(st: JSONObject, id: String): JSONObject? = goals(st).firstOrNull { it.optString("id") == id }
    internal fun topic(st: JSONObject, id: String): JSONObject? = topics(st).firstOrNull { it.optString("id") == id }
    internal fun questions(): List<JSONObject> = bank.objects()
    /**
     * Unknown ids get a fresh detached object, so reads see seen 0 and box 1 by default. Writes
     * must go through progRw.
     */
    internal fun prog(st: JSONObject, qid: String): JSONObject = st.getJSONObject("qprog").optJSONObject(qid) ?: JSONObject()
    private fun progRw(st: JSONObject, qid: String): JSONObject {
        val all = st.getJSONObject("qprog")
        // On the first write the entry is created with box 1 and stored.
        return all.optJSONObject(qid) ?: JSONObject().put("box", 1).also { all.put(qid, it) }
    }

    /**
     * A missing difficulty counts as 1, and out-of-range values clamp, e.g. 0 becomes 1 and 12
     * becomes 10.
     */
    internal fun diff(q: JSONObject) = q.optInt("difficulty", 1).coerceIn(1, 10)

    /** A detached copy of the settings. */
    fun settings(): JSONObject = read { st -> JSONObject(st.getJSONObject("settings").toString()) }

    /** What the home screen shows while work is running. */
    fun setStatus(text: String, running: Boolean, error: String?) {
        // A null error is stored as "".
        write { st -> st.getJSONObject("status").put("text", text).put("busy", running).put("error", error ?: "") }
    }

    /** Store a freshly fetched model list. */
    fun setModels(models: List<String>) {
        write { st -> st.getJSONObject("runtime").put("models", JSONArray(models)) }
    }
    fun models(): JSONArray = read { s ->
        JSONArray((s.getJSONObject("runtime").optJSONArray("models") ?: JSONArray()).toString())
    }

    fun resetFails() { write { st -> goals(st).forEach { it.put("genFails", 0) } } }

    fun pausedUntil(): Long = read { s -> s.getJSONObject("runtime").optLong("pausedUntil") }
    fun pause(minutes: Int, now: Long) {
        // Long arithmetic: 60 minutes adds 3,600,000 ms without Int overflow.
        write { st -> st.getJSONObject("runtime").put("pausedUntil", now + minutes * 60_000L) }
    }

    // ---------- scheduler core ----------

    /** Question types the gate leaves out: app-only types, and open questions unless openInGate. */
    fun gateSkip(): Set<String> = read { s ->
        if (s.getJSONObject("settings").optBoolean("openInGate", true)) APP_ONLY else APP_ONLY + "open"
    }

    /** The gate has work when it is enabled, not paused, past its cooldown and has questions;
     *  in server mode it also needs stock from the server. */
    fun gateDue(now: Long): Boolean {
        // GateDueAction decides; in server mode without exercises the stock is checked after the
        // lock is released.
        return read { st -> GateDueAction(now, GateSkipAction(st))(st) }
            .let { (open, server) -> open && (!server || Remote.hasStock()) }
    }

    fun markDone(now: Long) { write { st -> st.getJSONObject("runtime").put("lastDone", now) } }

    fun finishQuiz(correct: Int, now: Long) {
        write { st -> st.getJSONObject("runtime").put("lastDone", now).put("lastCorrect", correct) }
    }

    /** Mastered = the goal reached level 8+, its rolling success rate reached masterPct and
     *  it has at least masterN answers on questions of difficulty 7+ (see answerIn).
     *  A mastered goal comes back for review after 1 week, then 3, then 7 weeks. */
    internal fun isMastered(g: JSONObject) = g.optLong("mastered") > 0

    /** Draw questions need drawEnabled; types in [avoid] are left out. */
    private fun typeAllowed(st: JSONObject, q: JSONObject, avoid: Set<String>): Boolean {
        // Draw questions stay out unless drawEnabled is set, whatever [avoid] holds.
        val t = q.optString("type")
        return (t != "draw" || st.getJSONObject("settings").optBoolean("drawEnabled")) && t !in avoid
    }

    /** Level-banded pool: per active goal, unseen questions with difficulty in d-2..d
     *  (or any unseen one at or below d when that band is empty), plus seen questions that
     *  are due again, not retired and not above d. A mastered goal only shows up when its
     *  review is due, and then with all its questions. */
    internal fun available(st: JSONObject, now: Long, avoid: Set<String>, courseId: String?): List<JSONObject> {
        // A goal counts as active unless `active` is false. A mastered goal is left out until its
        // reviewAt has passed.
        val active = (if (courseId == null) goals(st) else goalsOf(st, courseId))
            .filter { it.optBoolean("active", true) && (!isMastered(it) || now >= it.optLong("reviewAt")) }
            .associateBy { it.optString("id") } // goalId -> goal; one lookup per question
        return mutableListOf<JSONObject>().also { out ->
            questions().filter { it.optString("goalId") in active && typeAllowed(st, it, avoid) }
                .groupBy { it.optString("goalId") }.forEach { (gid, list) ->
                val g = active.getValue(gid)
                if (isMastered(g)) { out.addAll(list); return@forEach } // due review: whole goal, no banding
                // Unseen questions form the band d-2..d, e.g. d=5 gives 3..5. Only when that band
                // is empty does any unseen question at or below d qualify. Seen questions come
                // back once due, unless retired. An unseen question above d is never offered. The
                // two lists can't overlap, since one needs seen 0 and the other seen > 0.
                val d = g.optInt("d", 1)
                val fresh = list.filter { prog(st, it.optString("id")).optInt("seen") == 0 && diff(it) <= d }
                out.addAll(fresh.filter { diff(it) >= d - 2 }
                    .ifEmpty { fresh })                                                   // goal's level band
                out.addAll(list.filter { val p = prog(st, it.optString("id"))
                    p.optInt("seen") > 0 && !p.optBoolean("retired") && p.optLong("due") <= now && diff(it) <= d }) // due again
            }
        }
    }

    /** Weight goals for random selection: focus what is weak and what has been
     *  idle, but never starve strongly-practiced goals. */
    internal fun goalWeight(g: JSONObject, now: Long): Double {
        // Example: p = 0.5, idle a week or more, never answered gives 0.5 + 0.3 + 0.5 + 0.4 = 1.7.
        // p = 1, just answered gives 0.3, the floor that keeps every goal drawable. Idle time
        // counts in days, clamped to 0..7.
        val p = g.optDouble("p", 0.5)
        val fresh = (((now - g.optLong("lastSeen", 0L)).toDouble() / DAY)
            .coerceIn(0.0, 7.0) / 7.0)
        return (1.0 - p) + 0.3 + 0.5 * fresh + if (g.optInt("n") == 0) 0.4 else 0.0
    }

    internal fun <T> weightedPick(xs: List<T>, weight: (T) -> Double): T {
        // r is uniform in [0, sum), so walking the weights picks each item with probability
        // weight/sum. xs must not be empty, because last() throws on an empty list.
        val ws = xs.map(weight); var r = Random.nextDouble() * ws.sum()
        xs.indices.forEach { i -> r -= ws[i]; if (r <= 0.0) return xs[i] }
        // Reached only when rounding leaves r just above 0 after the last weight.
        return xs.last()
    }

    /** Asking rank: seen questions back in box 1 (0) first, then unseen questions
     *  nearest the goal's level; other seen questions last (20). */
    internal fun rank(st: JSONObject, q: JSONObject, g: JSONObject): Int {
        val p = prog(st, q.optString("id"))
        return when {
            p.optInt("seen") > 0 && p.optInt("box", 1) <= 1 -> 0
            // Unseen questions rank by distance below the goal's level: difficulty d ranks 1, d-1
            // ranks 2. Anything above d also ranks 1 through the clamp, which only occurs in a
            // mastered goal's review.
            p.optInt("seen") == 0 -> ((g.optInt("d", 1) - diff(q)).coerceAtLeast(0)) + 1
            else -> 20
        }
    }

    /** A pool question as shown to the player. */
    internal fun forQuiz(st: JSONObject, q: JSONObject, g: JSONObject?) =
        JSONObject(q.toString()).put("goal", g?.optString("title").orEmpty())

    /** Random selection: goals are drawn by weight, and from a drawn goal the best-ranked
     *  question is asked (ties broken randomly). [count] 0 = the perQuiz setting. */
    fun pickQuiz(now: Long, courseId: String, skip: Set<String>, count: Int = 0): JSONArray = read { s ->
        val n = if (count > 0) count else s.getJSONObject("settings").optInt("perQuiz", 3)
        // The per-goal lists shrink as questions are picked. A session therefore never repeats a
        // question, and a goal whose list empties can't be drawn again. The session comes out
        // shorter than n when the pool runs out.
        val byGoal = available(s, now, skip, courseId).groupBy { it.optString("goalId") }
            .mapValues { it.value.toMutableList() }.toMutableMap()
        val session = JSONArray()
        while (session.length() < n && byGoal.isNotEmpty()) {
            // A goal id with no goal is weighed as an empty object: p 0.5, never seen, n 0.
            val gid = weightedPick(byGoal.keys.toList()) { goalWeight(goal(s, it) ?: JSONObject(), now) }
            val g = goal(s, gid)
            val qs = byGoal.getValue(gid)
            // Shuffling first makes rank ties fall randomly, since minByOrNull keeps the first
            // minimum.
            val q = qs.shuffled().minByOrNull { rank(s, it, g ?: JSONObject()) } ?: break
            qs.remove(q); if (qs.isEmpty()) byGoal.remove(gid)
            session.put(forQuiz(s, q, g))
        }
        session
    }

    /** Record an answer on ONE question and persist it. */
    fun recordAnswer(qid: String, correct: Boolean, now: Long): JSONObject = write { s -> answerIn(s, qid, correct, now) }

    /** Record an answer: a spaced-repetition box on the question and, on its goal:
     *   • three correct answers in a row at or above the goal's level = d+1 (at most 10).
     *   • two wrong answers in a row = d-1 (at least 1).
     *  Returns the events {mastered, sections, lost} as title lists. */
    internal fun answerIn(st: JSONObject, qid: String, correct: Boolean, now: Long): JSONObject {
        val ev = JSONObject().put("mastered", JSONArray()).put("sections", JSONArray()).put("lost", JSONArray())
        val q = bankIndex[qid] ?: return ev // unknown question id -> nothing to record
        val pr = progRw(st, qid); val box = pr.optInt("box", 1)
        pr.put("seen", pr.optInt("seen") + 1)
        if (correct) { pr.put("nRight", pr.optInt("nRight") + 1)
            // Retirement needs a right answer while the question is already in box 5. The box
            // stays 5, and available() never offers the question again as a due one.
            if (box >= 5) pr.put("retired", true)                       // right again in the top box: retired
            // The new box sets the wait: box 1→2 is due in 1 day, 2→3 in 3 days, 3→4 in 7 days,
            // and both 4→5 and 5→5 in 21 days. INTERVALS[0] and [1] are never used here because b
            // is at least 2.
            val b = minOf(box + 1, 5); pr.put("box", b).put("due", now + INTERVALS[b])
        } else pr.put("nWrong", pr.optInt("nWrong") + 1).put("box", 1).put("due", now) // a mistake = box 1, due again now
        val g = goal(st, q.optString("goalId")) ?: return ev
        // Exponential moving average of correctness.
        val p = g.optDouble("p", 0.5) * 0.7 + (if (correct) 1.0 else 0.0) * 0.3
        var d = g.optInt("d", 1); var streak = g.optInt("streak"); var wrongs = g.optInt("wrongs")
        // A right answer clears the wrong-run. Only right answers at difficulty d or above add to
        // the streak, and three of them lift d by one, e.g. d=4 becomes 5 and the streak returns
        // to 0. At d=10 the streak keeps counting without effect.
        if (correct) { wrongs = 0
            // Only answers at the goal's level or above count toward the step; the streak resets at a lift.
            if (diff(q) >= d) streak++; if (streak >= 3 && d < 10) { d++; streak = 0 }
        } else { streak = 0
            // Two wrong answers in a row lower d by one, e.g. 4 becomes 3. At d=1 the count just
            // keeps growing.
            wrongs++; if (wrongs >= 2 && d > 1) { d--; wrongs = 0 } }
        // Answers on questions of difficulty 7 and up.
        val nHigh = g.optInt("nHigh") + if (diff(q) >= 7) 1 else 0
        // p moves 30% toward the answer: from 0.5, a right answer gives 0.65 and a wrong one gives
        // 0.35.
        g.put("p", p).put("d", d).put("streak", streak).put("wrongs", wrongs).put("nHigh", nHigh)
            .put("n", g.optInt("n") + 1).put("lastSeen", now)
        val set = st.getJSONObject("settings")
        // masterPct is clamped to 50..100 and turned into a fraction, e.g. 80 becomes 0.8.
        val masterP = set.optInt("masterPct", 80).coerceIn(50, 100) / 100.0
        val title = g.optString("title")
        // Mastering needs d ≥ 8, p ≥ masterP and nHigh ≥ masterN (at least 1). Mastery is revoked
        // only when p drops below masterP − 0.2, e.g. under 0.6 for masterPct 80. From p = 1.0 one
        // wrong answer gives 0.7 and keeps mastery; from 0.8 it gives 0.56 and revokes it.
        if (!isMastered(g)) {
            if (d >= 8 && p >= masterP && nHigh >= set.optInt("masterN", 8).coerceAtLeast(1)) {
                g.put("mastered", now).put("reviewStep", 0)
                    .put("reviewAt", now + REVIEW[0])
                ev.getJSONArray("mastered").put(title)
                val tid = g.optString("topicId")         // section note when ALL active goals of the topic are mastered
                // The goal mastered just above already carries `mastered`, so it counts toward
                // this all-mastered check. Inactive goals are ignored.
                if (goals(st).filter { it.optString("topicId") == tid && it.optBoolean("active", true) }.all { isMastered(it) })
                    ev.getJSONArray("sections").put(topic(st, tid)?.optString("title").orEmpty())
            }
        } else if (p < masterP - 0.2) {
            // The goal slipped away: mastery is revoked and the level capped at 7.
            g.put("mastered", 0L).put("reviewAt", 0L).put("nHigh", 0)
                .put("d", minOf(d, 7))
            // Revocation also zeroed nHigh, so regaining mastery needs masterN new answers at
            // difficulty 7+.
            ev.getJSONArray("lost").put(title)
        } else if (now >= g.optLong("reviewAt")) {          // due review passed: the interval grows
            // reviewStep climbs 0 → 1 → 2 and stays at 2. Reviews therefore come after 7 days,
            // then 21, then every 49, each counted from the answer given once the review was due.
            val step = (g.optInt("reviewStep") + 1).coerceAtMost(REVIEW.size - 1)
            g.put("reviewStep", step).put("reviewAt", REVIEW[step] + now)
        }
        return ev
    }

    // ---------- exams ----------

    /** Exam questions of a topic: up to examSize random questions, draw questions excluded. */
    fun pickExam(topicId: String, now: Long): JSONArray = read { s ->
        val n = s.getJSONObject("settings").optInt("examSize", 20)
        // Exams ignore level, box and retirement, so any non-draw question of the topic can
        // appear. A question without a goal gets goal "".
        JSONArray().also { out ->
            questions().filter { it.optString("topicId") == topicId && it.optString("type") != "draw" }
                .shuffled().take(n).forEach { out.put(forQuiz(s, it, goal(s, it.optString("goalId")))) }
        }
    }

    /** Score + store an exam. Every answer also counts toward mastery like a quiz answer.
     *  The topic keeps the last attempt in examLast and a passed attempt in exam. */
    fun finishExam(topicId: String, answers: List<Pair<String, Boolean>>, now: Long): JSONObject = write { s ->
        answers.forEach { (qid, ok) -> answerIn(s, qid, ok, now) }
        // Every answer was already recorded toward mastery above. A qid listed twice is recorded
        // twice.
        val total = answers.size
        val score = answers.count { it.second }
        val need = s.getJSONObject("settings").optInt("examPass", 80)
        // Comparing integers avoids division: 16 of 20 at examPass 80 gives 1600 ≥ 1600, a pass.
        // An exam with no answers never passes.
        val passed = total > 0 && score * 100 >= need * total
        val result = JSONObject().put("at", now).put("score", score).put("total", total).put("passed", passed)
        // For an unknown topic nothing is stored, but the answers above still count and a result
        // is still returned.
        topic(s, topicId)?.let { t ->
            t.put("examLast", result)
            if (passed) t.put("exam", result)
        }
        // needed is added only to the returned copy, not to the stored result.
        JSONObject(result.toString()).put("needed", need)
    }

    /** Replace a course's plan: its modules, topics and their goals make way for [mods]. */
    fun replacePlan(courseId: String, name: String, md: String, mods: List<ModuleSpec>) {
        write { st ->
            val c = course(st, courseId) ?: return@write
            c.put("name", name).put("md", md)
            // Topic ids are gathered before the topics array is replaced, because the goals are
            // matched against them afterwards.
            val oldTopics = topicsOf(st, courseId).map { it.optString("id") }.toSet()
            st.put("goals", JSONArray(goals(st).filter { it.optString("topicId") !in oldTopics }))
            st.put("topics", JSONArray(topics(st).filter { it.optString("courseId") != courseId }))
            st.put("modules", JSONArray(modules(st).filter { it.optString("courseId") != courseId }))
            // These are fetched after the st.put calls above, so new modules and topics go into
            // the replacement arrays.
            val modArr = st.getJSONArray("modules"); val topArr = st.getJSONArray("topics")
            mods.forEach { m ->
                val mid = newId()
                modArr.put(JSONObject().put("id", mid).put("courseId", courseId).put("title", m.title))
                // New topics start with goalsDone false, so topicsNeedingGoals returns them.
                m.topics.forEach { t ->
                    topArr.put(JSONObject().put("id", newId()).put("courseId", courseId).put("moduleId", mid)
                        .put("title", t.title).put("source", t.text).put("goalsDone", false))
                }
            }
            // Questions of the removed goals leave the bank, and their qprog entries go with them.
            pruneBank(st)
        }
    }

    // ---------- courses ----------

    fun createCourse(title: String): String = write { st ->
        newId().also {
            st.getJSONArray("courses").put(JSONObject().put("id", it).put("title", title).put("name", "")
                .put("at", System.currentTimeMillis()).put("md", "").put("pin", 0))
        }
    }

    /** Delete a course with its modules, topics and goals; their questions leave the bank. */
    fun deleteCourse(courseId: String) {
        // Topic ids are collected before topics are dropped, since goals are found through them.
        write { st ->
            val tids = topicsOf(st, courseId).map { it.optString("id") }.toSet()
            st.put("courses", JSONArray(courses(st).filter { it.optString("id") != courseId }))
            st.put("modules", JSONArray(modules(st).filter { it.optString("courseId") != courseId }))
            st.put("topics", JSONArray(topics(st).filter { it.optString("courseId") != courseId }))
            st.put("goals", JSONArray(goals(st).filter { it.optString("topicId") !in tids }))
            pruneBank(st)
        }
    }

    fun setCourseTitle(courseId: String, title: String) { write { st -> course(st, courseId)?.put("title", title) } }

    /** Pin the courses in [ids] in that order (1, 2, ...); the rest gets 0. */
    fun setPins(ids: List<String>) {
        write { st ->
            courses(st).forEach { c ->
                val i = ids.indexOf(c.optString("id"))
                // E.g. ids [b, a] gives b pin 1, a pin 2 and every other course 0. Ids with no
                // matching course are ignored.
                c.put("pin", if (i < 0) 0 else i + 1)
            }
        }
    }

    fun courseExists(courseId: String): Boolean = read { s -> course(s, courseId) != null }
    fun courseMd(courseId: String): String = read { s -> course(s, courseId)?.optString("md").orEmpty() }
    /** The course a topic belongs to, or '' */
    fun courseOfTopic(topicId: String): String = read { s -> topic(s, topicId)?.optString("courseId").orEmpty() }

    /** Drop bank entries whose goal no longer exists, replace the in-memory array, save the
     *  bank and purge the now-stale qprog entries. Caller holds the lock; state itself is
     *  saved by the caller's write(). */
    internal fun pruneBank(st: JSONObject) {
        // Only entries whose goalId names a current goal survive.
        val live = goals(st).map { it.optString("id") }.toSet()
        val kept = JSONArray().also { n -> questions().filter { it.optString("goalId") in live }.forEach(n::put) }
        // Equal length means nothing was dropped: bank and qprog stay as they are, and the bank is
        // not written.
        if (kept.length() == bank.length()) return
        bank = kept; reindex(); saveBank(); val prog = st.getJSONObject("qprog")
        // Keys are copied to a list first so entries can be removed while walking them.
        prog.keys().asSequence().toList().filterNot(bankIndex::containsKey).forEach(prog::remove)
    }

    // ---------- topics and goals ----------

    fun topicsNeedingGoals(): List<JSONObject> = read { st ->
        topics(st).filter { !it.optBoolean("goalsDone") }.map { JSONObject(it.toString()) }
    }

    fun topicCopy(id: String): JSONObject? = read { st -> topic(st, id)?.let { JSONObject(it.toString()) } }

    /** Add the goals found for a topic and mark its goals as done. */
    fun setTopicGoals(topicId: String, found: List<JSONObject>) {
        write { st ->
            val t = topic(st, topicId) ?: return@write
            val goals = st.getJSONArray("goals")
            // The caller's objects are stored as they are, with topicId added, so changing them
            // afterwards changes state.
            found.forEach { goals.put(it.put("topicId", topicId)) }
            t.put("goalsDone", true)
        }
    }

    fun newGoal(title: String, desc: String, query: String, sourceType: String, source: String): JSONObject =
        JSONObject().put("id", newId()).put("title", title).put("desc", desc)
            .put("query", query).put("sourceType", sourceType).put("source", source).put("sourceUrl", "")
            .put("d", 1).put("p", 0.5).put("n", 0).put("lastSeen", 0L).put("active", true).put("genFails", 0)

    fun goalCopy(id: String): JSONObject? = read { st -> goal(st, id)?.let { JSONObject(it.toString()) } }

    fun goalsOfTopic(topicId: String): List<JSONObject> = read { st ->
        goals(st).filter { it.optString("topicId") == topicId }.map { JSONObject(it.toString()) }
    }

    fun goalsWithoutSource(): List<JSONObject> = read { st ->
        goals(st).filter { it.optString("source").isEmpty() }.map { JSONObject(it.toString()) }
    }

    fun setGoalSource(id: String, type: String, source: String, url: String) {
        write { st -> goal(st, id)?.put("sourceType", type)?.put("source", source)?.put("sourceUrl", url) }
    }

    fun setGoalActive(id: String, active: Boolean) { write { st -> goal(st, id)?.put("active", active) } }

    // ---------- question bank ----------

    /** Topics with goals and the difficulty bands (1..10) that still lack bank questions. */
    fun bankTodo(): List<Pair<JSONObject, Int>> = read { st ->
        val per = bankPerBand()
        topics(st).filter { t ->
            t.optBoolean("goalsDone") && goals(st).any { it.optString("topicId") == t.optString("id") }
        }.flatMap { t ->
            val have = questions().filter { it.optString("topicId") == t.optString("id") && it.optString("src") == "bank" }
            (1..10).filter { band -> have.count { diff(it) == band } < per }.map { band -> JSONObject(t.toString()) to band }
        }
    }

    /** Bank questions wanted per difficulty band of a topic. */
    fun bankPerBand(): Int = read { st -> (st.getJSONObject("settings").optInt("bankSize", 100) / 10).coerceAtLeast(1) }

    /** (bank questions present, bank questions wanted) over the topics that have goals. */
    fun bankProgress(): Pair<Int, Int> = read { st ->
        val per = bankPerBand()
        val tops = topics(st).filter { t ->
            t.optBoolean("goalsDone") && goals(st).any { it.optString("topicId") == t.optString("id") }
        }.map { it.optString("id") }.toSet()
        val have = questions().count { it.optString("topicId") in tops && it.optString("src") == "bank" }
        // E.g. 3 topics with goals at bankSize 100 gives 300. Any bankSize under 20 still wants 1
        // per band.
        have to tops.size * per * 10
    }

    fun addBankQuestions(topicId: String, band: Int, fresh: List<JSONObject>) {
        write { _ ->
            fresh.forEach { q ->
                q.put("id", newId()).put("topicId", topicId).put("difficulty", band).put("src", "bank")
                // The index is updated in place, so no reindex() is needed.
                bank.put(q); bankIndex[q.optString("id")] = q
            }
            saveBank()
        }
    }

    fun topicQuestionTexts(topicId: String): List<String> = read { _ ->
        questions().filter { it.optString("topicId") == topicId }.map { it.optString("q") }
    }

    /** Active, unmastered goals without an unseen question in their level band. */
    fun goalsNeedingQuestions(): List<JSONObject> = read { st ->
        goals(st).filter { g ->
            val d = g.optInt("d", 1)
            // Uses the same d-2..d band as available(); the wider fallback used there is not
            // considered.
            g.optBoolean("active", true) && !isMastered(g) && questions().none {
                it.optString("goalId") == g.optString("id") && prog(st, it.optString("id")).optInt("seen") == 0 &&
                    diff(it) <= d && diff(it) >= d - 2
            }
        }.map { JSONObject(it.toString()) }
    }

    /** (texts of the goal's questions, titles of the other goals of its topic). */
    fun questionContext(goalId: String): Pair<List<String>, List<String>> = read { st ->
        val g = goal(st, goalId) ?: return@read emptyList<String>() to emptyList<String>()
        val own = questions().filter { it.optString("goalId") == goalId }.map { it.optString("q") }
        val siblings = goals(st).filter { it.optString("topicId") == g.optString("topicId") && it.optString("id") != goalId }
            .map { it.optString("title") }
        own to siblings
    }

    fun allQuestionTexts(): List<String> = read { _ -> questions().map { it.optString("q") } }

    fun addQuestions(goalId: String, fresh: List<JSONObject>) {
        write { st ->
            val g = goal(st, goalId) ?: return@write
            fresh.forEach { q ->
                q.put("id", newId()).put("goalId", goalId).put("topicId", g.optString("topicId")).put("src", "gen")
                bank.put(q); bankIndex[q.optString("id")] = q
            }
            saveBank()
        }
    }

    /** With drawing enabled: active goals without a draw question that were not marked noDraw. */
    fun goalsNeedingDraw(): List<JSONObject> = read { st ->
        if (!st.getJSONObject("settings").optBoolean("drawEnabled")) emptyList()
        else goals(st).filter { g ->
            g.optBoolean("active", true) && !g.optBoolean("noDraw") &&
                questions().none { it.optString("goalId") == g.optString("id") && it.optString("type") == "draw" }
        }.map { JSONObject(it.toString()) }
    }

    fun setNoDraw(id: String) { write { st -> goal(st, id)?.put("noDraw", true) } }

    fun questionCopy(id: String): JSONObject? = read { _ -> bankIndex[id]?.let { JSONObject(it.toString()) } }

    // ---------- summaries ----------

    /** Progress figures of one topic; [size] is the bank target of a topic. */
    internal fun topicStats(st: JSONObject, t: JSONObject, size: Int): JSONObject {
        val tid = t.optString("id")
        val gs = goals(st).filter { it.optString("topicId") == tid }
        val qs = questions().filter { it.optString("topicId") == tid }
        val ps = qs.map { prog(st, it.optString("id")) }
        val right = ps.sumOf { it.optInt("nRight") }
        val tries = ps.sumOf { it.optInt("nRight") + it.optInt("nWrong") }
        // Goal progress examples: d 1 gives 0, d 4 gives 3/7 × 0.9 ≈ 0.39, d 8+ gives 0.9, and a
        // mastered goal gives 1.
        val active = gs.filter { it.optBoolean("active", true) }
        // Per goal: 1 when mastered, else up to 0.9 by level.
        val goalProg = active.map { if (isMastered(it)) 1.0 else ((it.optInt("d", 1) - 1) / 7.0).coerceIn(0.0, 1.0) * 0.9 }
        val exam = t.optJSONObject("exam")
        // A passed exam sets the topic to 100, whatever its goals show.
        val pct = if (exam != null && exam.optBoolean("passed")) 100
            else if (goalProg.isEmpty()) 0 else Math.round(100 * goalProg.average()).toInt()
        val bankCount = qs.count { it.optString("src") == "bank" }
        // bankTarget is 0 only while the topic has no bank questions and its goals are still
        // pending. firstTry example: 7 right of 9 gives 78. canExam needs 5 non-draw questions,
        // matching what pickExam can draw.
        return JSONObject().put("id", tid).put("moduleId", t.optString("moduleId"))
            .put("title", t.optString("title")).put("goals", gs.size)
            .put("mastered", active.count { isMastered(it) }).put("bank", bankCount)
            .put("bankTarget", if (bankCount <= 0 && !t.optBoolean("goalsDone")) 0 else size)
            .put("questions", qs.size)
            .put("seen", ps.count { it.optInt("seen") > 0 })
            .put("firstTry", if (tries == 0) JSONObject.NULL else Math.round(right * 100.0 / tries))
            .put("d", if (active.isEmpty()) 0.0 else active.map { it.optInt("d", 1) }.average())
            .put("pct", pct).put("goalsDone", t.optBoolean("goalsDone"))
            .put("exam", exam ?: JSONObject.NULL)
            .put("examLast", t.optJSONObject("examLast") ?: JSONObject.NULL)
            .put("canExam", qs.count { it.optString("type") != "draw" } >= 5)
    }

    /** Progress figures of one course; the status is included while its topics are still being filled. */
    internal fun courseSummary(st: JSONObject, c: JSONObject, now: Long): JSONObject {
        val cid = c.optString("id")
        val size = st.getJSONObject("settings").optInt("bankSize", 100)
        val all = topicsOf(st, cid)
        val tops = all.map { topicStats(st, it, size) }
        // Topics whose goal search finished without goals are hidden.
        val shown = tops.filter { !(it.optBoolean("goalsDone") && it.optInt("goals") == 0) }
        // Counts every question of the course's topics, whatever its src.
        val bank = tops.sumOf { it.optInt("questions") }
        val target = tops.sumOf { if (it.optInt("goals") > 0) it.optInt("bankTarget") else 0 }
        // The shared status is attached only while this course is still filling.
        val working = all.any { !it.optBoolean("goalsDone") } || bank < target
        return JSONObject().put("id", cid).put("title", c.optString("title"))
            .put("name", c.optString("name")).put("at", c.optLong("at")).put("shared", false).put("mine", true)
            .put("canEdit", true).put("owner", "").put("pin", c.optInt("pin"))
            .put("pct", if (shown.isEmpty()) 0 else Math.round(shown.map { it.optInt("pct") }.average()).toInt())
            .put("available", available(st, now, emptySet(), cid).size)
            .put("topics", shown.size)
            .put("goals", shown.sumOf { it.optInt("goals") })
            .put("mastered", shown.sumOf { it.optInt("mastered") })
            .put("bank", bank).put("bankTarget", target)
            .put("status", if (working) st.getJSONObject("status") else JSONObject())
    }

    /** The UI state: settings, runtime, status and a summary per course, as a detached copy. */
    fun stateJson(now: Long): JSONObject = read { st ->
        JSONObject(JSONObject().put("settings", st.getJSONObject("settings"))
            .put("runtime", st.getJSONObject("runtime"))
            .put("status", st.getJSONObject("status"))
            .put("courses", JSONArray().also { a -> courses(st).sortedWith(compareBy(StateJsonPinKeyBlock, StateJsonTitleKeyBlock))
                .forEach { a.put(courseSummary(st, it, now)) } })
            .toString())
    }

    /** Status and the settings the lockscreen gate needs — pure field reads, cheap. */
    fun gateJson(now: Long): JSONObject = read { st ->
        val set = st.getJSONObject("settings"); val rt = st.getJSONObject("runtime")
        // Copied so the caller can't reach the live status object.
        JSONObject().put("status", JSONObject(st.getJSONObject("status").toString()))
            .put("pausedUntil", rt.optLong("pauseUntil"))
            .put("paused", now < rt.optLong("pauseUntil"))
            .put("perQuiz", set.optInt("perQuiz", 3)).put("delayMs", set.optInt("delayMs", 800))
            .put("openInGate", set.optBoolean("openInGate", true)).put("exercise", set.optBoolean("exercise", true))
            .put("courses", GateJsonAction(now)(st).getJSONArray("courses"))
    }

    /** One course with its modules, topic figures and course settings, or null when it doesn't exist. */
    fun courseJson(courseId: String, now: Long): JSONObject? = read { st ->
        val c = course(st, courseId) ?: return@read null
        val set = st.getJSONObject("settings")
        val size = set.optInt("bankSize", 100)
        // opt() gives null for a missing key, and putting null drops the key, so absent settings
        // are left out.
        val settings = JSONObject().also { o -> COURSE_SETTINGS.forEach { k -> o.put(k, set.opt(k)) } }
        // The toString round trip returns a copy detached from state.
        JSONObject(courseSummary(st, c, now)
            .put("md", c.optString("md"))
            .put("modules", JSONArray(modules(st).filter { it.optString("courseId") == courseId }))
            .put("topics", JSONArray(topicsOf(st, courseId).map { topicStats(st, it, size) }))
            .put("settings", settings).toString())
    }

    /** A course's progress as markdown: topics as headings, their goals as list items. */
    fun logbook(courseId: String, now: Long): String = read { st ->
        val c = course(st, courseId) ?: return@read ""
        buildString {
            append("# ").append(c.optString("title")).append('\n')
            topicsOf(st, courseId).forEach { t ->
                append("\n## ").append(t.optString("title")).append('\n')
                goals(st).filter { it.optString("topicId") == t.optString("id") }.forEach { g ->
                    append("- ").append(g.optString("title")).append(" (d=").append(g.optInt("d", 1))
                    if (isMastered(g)) append(", mastered")
                    append(")\n")
                }
            }
        }
    }

    /**
     * TopicSpec.text becomes the new topic's source.
     */
    class ModuleSpec(val title: String, val topics: List<TopicSpec>)
    class TopicSpec(val title: String, val text: String)

}
