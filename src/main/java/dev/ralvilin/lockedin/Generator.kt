/*
 * Runs all background generation work for courses: it splits an uploaded plan into modules and
 * topics, asks the model for learning goals per topic, attaches a source text to each goal, fills
 * a per-difficulty question bank per topic, and tops up questions per goal. Each public job is
 * queued on one worker thread and ends in continueWork, which runs those stages in a fixed order.
 * Progress and the final summary or error go through Store.setStatus. The connection test gets its
 * own thread, and grading and explaining run on the caller's thread, so none of these three waits
 * for the queue.
 */
package dev.ralvilin.lockedin

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Achtergrond-werk: leerdoelen uit toetsplannen, bronnen voor de
 *  leerdoelen, en het aanvullen van de vragenvoorraad. Alles via een
 *  enkele-werker-pool zodat er nooit twee LLM-taken tegelijk lopen. */
object Generator {
    /**
     * One worker thread, so queued jobs run one after another in submission order.
     */
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * True while a refill job waits in the queue and has not started yet.
     */
    private val queued = AtomicBoolean(false)

    fun refill() {
        // A second refill call while one is still queued is dropped, so repeated calls add at most
        // one pending job.
        if (!queued.compareAndSet(false, true)) return
        // The flag is cleared when the job starts, not when it ends, so a refill requested during
        // a running job queues a fresh pass that sees the newer state.
        submit { queued.set(false); continueWork() }
    }

    /** Plan-upload: module+onderwerp-indeling direct, daarna leerdoelen; vragen
     *  volgen in de normale bijvul-ronde per onderwerp. */
    fun importPlan(courseId: String, name: String, md: String) {
        // Runs on the caller's thread, and the input is capped at 2,000,000 characters. The title
        // drops only the last extension, so "plan.v2.md" becomes "plan.v2"; a name without a dot
        // is kept whole.
        val mods = outline(md.take(2_000_000), name.substringBeforeLast('.'))
        // all() is true on an empty list, so an outline with no modules is rejected too, before
        // anything is written.
        if (mods.all { it.topics.isEmpty() }) throw IOException("Geen onderwerpen gevonden in het plan")
        // The outline is stored at once; goal extraction and question generation follow in the
        // queued job.
        Store.write(ReplacePlanBlock(courseId, mods, name, md))
        submit { continueWork() }
    }

    /** Bron voor een leerdoel: een URL wordt opgehaald, anders telt de invoer zelf als tekst. */
    fun setSource(goalId: String, input: String) {
        submit {
            val t = input.trim()
            if (!t.startsWith("http://") && !t.startsWith("https://")) {
                // Thrown inside the job, so submit turns it into an error status and continueWork
                // is skipped.
                if (t.length < 50) throw IOException("Te weinig tekst om vragen van te maken")
                // Pasted text keeps up to 20,000 characters, a fetched page up to 12,000.
                Store.write(SetGoalSourceBlock(goalId, "tekst", t.take(20_000), ""))
            } else {
                progress("Pagina ophalen…")
                val text = Sources.fetchUrl(t)
                if (text.length < 200) throw IOException("Te weinig leesbare tekst op die pagina")
                Store.write(SetGoalSourceBlock(goalId, "url", text.take(12_000), t))
            }
            // The pipeline summary becomes the final status of this job.
            continueWork()
        }
    }

    fun findSource(goalId: String) {
        submit {
            val g = Store.goalCopy(goalId) ?: throw IOException("Leerdoel niet gevonden")
            progress("Bron zoeken: ${g.optString("title")}")
            // Unlike resolveSources, a failed or irrelevant lookup here fails the job, and an
            // IOException from the lookup also reaches the status.
            if (!lookupWikipedia(g)) {
                throw IOException("Geen passende Wikipedia-pagina gevonden voor \"${g.optString("title")}\"")
            }
            continueWork()
        }
    }

    fun useModelKnowledge(goalId: String) {
        submit {
            // Marks the goal as needing no source text, with empty text and URL.
            Store.write(SetGoalSourceBlock(goalId, "model", "", ""))
            continueWork()
        }
    }

    /**
     * The order matters: goals must exist before sources are resolved, and the bank and refill
     * read both. With 12 bank questions made and 3 goals refilled the result is "Vragenbank: 12
     * vragen gemaakt · Vragen bijgevuld voor 3 leerdoel(en)". If doRefill throws, the bank summary
     * is lost and the job reports the error.
     */
    private fun continueWork(): String {
        extractGoals()
        resolveSources()
        val b = buildBank()
        val g = doRefill()
        return listOfNotNull(b, g).joinToString(" · ").ifEmpty { "Alles is bij" }
    }

    private fun submit(work: () -> String) {
        exec.execute {
            // Every job ends with running=false, either with its summary or with the exception
            // message, falling back to the class name.
            try {
                val msg = work()
                Store.setStatus(msg, running = false, error = null)
            } catch (e: Exception) {
                Store.setStatus("", running = false,
                    error = e.message ?: e.javaClass.simpleName)
            }
        }
    }

    internal fun progress(text: String) {
        Store.setStatus(text, running = true, error = null)
    }

    /** Verbinding testen, asynchroon, via de statusplek. */
    fun test(): Thread = thread {
        try {
            Store.setStatus("Endpoint testen…", running = true, error = null)
            val models = Llm.models()
            Store.setModels(models)
            // Only checks that the endpoint returns parseable JSON; the answer itself is
            // discarded.
            Llm.chatJson("Antwoord alleen met deze JSON: {\"ok\":true}")
            val bankModel = Store.settings().optString("bankModel").trim()
            // A blank bank model setting skips the second request.
            if (bankModel.isNotEmpty()) {
                // Het model voor de vragenbank is een apart verzoek: testen dus óók.
                Llm.chatJson("Antwoord alleen met deze JSON: {\"ok\":true}", bank = true)
            }
            Store.setStatus(
                "Verbinding werkt · ${models.size} model(len) gevonden" +
                    if (bankModel.isEmpty()) "" else " · vragenbank-model werkt",
                running = false, error = null,
            )
        } catch (e: Exception) {
            Store.setStatus("", running = false, error = e.message ?: e.javaClass.simpleName)
        }
    }

    // ---- Module/onderwerp-indeling (geen model) ----------------------------

    /** Indeling zónder model: de toetsplan-koppen worden de structuur.
     *  Modulekop = het grofste kopniveau dat minstens twee keer voorkomt;
     *  onderwerpen = het eerstvolgende diepere niveau dat minstens twee keer
     *  voorkomt. Is er zo'n dieper niveau niet, dan wordt het hele bestand
     *  één module met de modulekoppen als onderwerpen. */
    fun outline(md: String, fileTitle: String): List<Store.ModuleSpec> {
        // Replaced below only when exactly one heading sits above the module level.
        var title = fileTitle
        val lines = md.lines()
        data class Heading(val line: Int, val level: Int, val title: String)
        val headings = ArrayList<Heading>()
        var inFence = false
        for ((i, l) in lines.withIndex()) {
            // Any line starting with ``` toggles code-block mode, and headings inside code blocks
            // are ignored; an unclosed fence hides every later heading.
            if (l.trimStart().startsWith("```")) { inFence = !inFence; continue }
            if (inFence) continue
            // Matches 1 to 6 hashes, whitespace and text, dropping trailing hashes: "## Cellen ##"
            // gives level 2 and "Cellen". "#Cellen" without a space is not a heading.
            val m = Regex("^(#{1,6})\\s+(.+?)\\s*#*\\s*$").find(l) ?: continue
            headings.add(Heading(i, m.groupValues[1].length, m.groupValues[2].trim()))
        }
        fun body(h: Heading): String {
            // indexOf relies on data-class equality. The line number makes each Heading unique. A
            // body runs until the next heading at the same or a shallower level.
            val end = headings.drop(headings.indexOf(h) + 1)
                .firstOrNull { it.level <= h.level }?.line ?: lines.size
            // The body includes the heading line itself and is capped at 60,000 characters.
            return lines.subList(h.line, end).joinToString("\n").trim().take(60_000)
        }
        // Skips the first line, the heading, and needs at least 80 characters of real content.
        fun substantial(b: String) =
            b.lines().drop(1).joinToString("\n").trim().length >= 80

        if (headings.isEmpty()) {
            // Kale tekst zonder koppen: één module, één onderwerp.
            val t = md.trim().take(60_000)
            // A text shorter than 80 characters gives a module with no topics, which importPlan
            // rejects.
            return listOf(Store.ModuleSpec(fileTitle,
                if (t.length >= 80) listOf(Store.TopicSpec(fileTitle, t)) else emptyList()))
        }
        val levels = headings.groupingBy { it.level }.eachCount()
        // With level counts {1:1, 2:4, 3:9}, the module level is 2, the topic level is 3, and the
        // single level-1 heading becomes the title. If every level occurs once, the shallowest
        // level is used.
        val modLevel = levels.keys.sorted().firstOrNull { levels[it]!! >= 2 }
            ?: headings.minOf { it.level }
        // Levels between the module level and this one that occur once are skipped as structure
        // but stay inside the bodies.
        val topLevel = levels.keys.filter { it > modLevel }.sorted().firstOrNull { levels[it]!! >= 2 }
        val outer = headings.filter { it.level < modLevel }
        if (outer.size == 1) title = outer[0].title
        if (topLevel == null) {
            // Eén module; elke kop op moduleniveau wordt een onderwerp.
            val topics = headings.filter { it.level == modLevel }
                .map { Store.TopicSpec(it.title.take(100), body(it)) }
                .filter { substantial(it.text) }
            return listOf(Store.ModuleSpec(title.take(100), topics))
        }
        val mods = ArrayList<Store.ModuleSpec>()
        headings.filter { it.level == modLevel }.forEach { m ->
            val end = headings.drop(headings.indexOf(m) + 1)
                .firstOrNull { it.level <= modLevel }?.line ?: lines.size
            val topics = headings.filter {
                it.level == topLevel && it.line in m.line until end
            }.ifEmpty { listOf(m) }
            mods.add(Store.ModuleSpec(m.title.take(100),
                topics.map { Store.TopicSpec(it.title.take(100), body(it)) }
                    .filter { substantial(it.text) },
        )) }
        // Modules whose topics were all too short are dropped.
        return mods.filter { it.topics.isNotEmpty() }
    }

    // ---- Leerdoelen uit toetsplannen ---------------------------------------

    private fun askJson(prompt: String, bank: Boolean = false): JSONObject = try {
        Llm.chatJson(prompt, bank = bank)
    } catch (_: BadOutput) {
        Llm.chatJson(prompt, bank = bank)   // één herkansing
    }

    /** Een lang plan in stukken knippen op alinea-grenzen. */
    private fun chunks(text: String, max: Int = 3500): List<String> {
        // An empty text returns one empty chunk, so callers always get at least one element.
        if (text.length <= max) return listOf(text)
        val out = ArrayList<String>(); var cur = StringBuilder()
        // Splits on blank lines, including lines holding only whitespace.
        for (para in text.split(Regex("\\n\\s*\\n"))) {
            // With max 3500 and paragraphs of 2000, 1000 and 1000 characters, the first two share
            // a chunk (2002 + 1000 ≤ 3500) and the third starts a new one.
            if (cur.isNotEmpty() && cur.length + para.length > max) {
                out.add(cur.toString().trim()); cur = StringBuilder()
            }
            // A single paragraph longer than max loses its tail.
            cur.append(para.take(max)).append("\n\n")
        }
        if (cur.isNotBlank()) out.add(cur.toString().trim())
        return out
    }

    private fun extractGoals() {
        val todo = Store.topicsNeedingGoals()
        todo.forEachIndexed { i, t ->
            progress("Leerdoelen zoeken (${i + 1}/${todo.size}): ${t.optString("title")}")
            val source = t.optString("source")
            val found = ArrayList<JSONObject>()
            var ok = false
            // At most the first 4 chunks, about 14,000 characters, are sent per topic.
            for (part in chunks(source).take(4)) {   // hooguit 4 stukken per onderwerp
                // A chunk whose output stays unusable after the retry is skipped; other exceptions
                // abort the whole job.
                val o = try { askJson(Prompts.goals(part), true).also { ok = true } } catch (_: BadOutput) { null }
                for (g in o?.optJSONArray("leerdoelen")?.objects().orEmpty()) {
                    val title = g.optString("titel").trim().take(120)
                    // Titles are compared case-insensitively across all chunks of the topic.
                    if (title.isEmpty() || found.any { it.optString("title").equals(title, true) }) continue
                    // The "stof" flag only counts when the topic text has at least 400 characters;
                    // such goals read the topic text through goalSource and topicSource.
                    val content = g.optBoolean("stof", false) && source.length >= 400
                    found.add(Store.newGoal(title, g.optString("uitleg").trim().take(300),
                        g.optString("zoekterm").trim().ifEmpty { title },
                        sourceType = if (content) "plan" else "", source = ""))
                }
            }
            // Nothing is written when no chunk gave usable output, and at most 8 goals are stored.
            if (ok) Store.write(SetTopicGoalsBlock(t.optString("id"), found.take(8)))
        }
    }

    // ---- Bronnen -----------------------------------------------------------

    private fun resolveSources() {
        // Any value other than "model" or "ask" behaves like "wiki".
        val mode = Store.settings().optString("sourceMode", "wiki")
        for (g in Store.read(GoalsWithoutSource)) {
            val id = g.optString("id")
            when (mode) {
                "model" -> Store.write(SetGoalSourceBlock(id, "model", "", ""))
                "ask" -> Store.write(SetGoalSourceBlock(id, "nodig", "", ""))
                else -> {
                    progress("Bron zoeken: ${g.optString("title")}")
                    // Only IOException is turned into "needs a source"; other exceptions abort the
                    // job.
                    val ok = try { lookupWikipedia(g) } catch (_: IOException) { false }
                    if (!ok) {
                        Store.write(SetGoalSourceBlock(id, "nodig", "", ""))
                    }
                }
            }
        }
    }

    /** Eén wiki-opzoeking met relevantie-toets; geeft true bij succes. */
    fun lookupWikipedia(g: JSONObject): Boolean {
        // The search term falls back to the goal title.
        val query = g.optString("query").ifEmpty { g.optString("title") }
        val lang = Store.settings().optString("wikiLang", "nl")
        val hit = Sources.wikipedia(query, lang) ?: return false
        val relevant = try {
            // Only the first 1500 characters go to the relevance check, and a missing "past" field
            // counts as relevant.
            askJson(Prompts.relevant(g, hit.text.take(1500))).optBoolean("past", true)
        } catch (_: BadOutput) { true }   // zonder bruikbaar oordeel van het model: aannemen dat het past
        if (!relevant) return false
        Store.write(SetGoalSourceBlock(g.optString("id"), "wiki", hit.text, hit.url))
        return true
    }

    // ---- Vragenbank --------------------------------------------------------

    private fun buildBank(): String? {
        var made = 0
        // The loop ends only when BankTodo returns an empty list, so each round must change what
        // BankTodo reports. The lowest band is always handled first.
        while (true) {
            val todo = Store.read(BankTodo)
            val (topic, band) = todo.minByOrNull { it.second } ?: break
            val (filled, total) = Store.read(BankProgress)
            progress("Vragenbank: ${topic.optString("title")} · moeilijkheid $band/10 · $filled/$total vragen")
            made += generateBank(topic, band)
        }
        return if (made > 0) "Vragenbank: $made vragen gemaakt" else null
    }

    /** Voorraad voor één moeilijkheidsniveau van één onderwerp: per aanroep
     *  worden tussen 4 en 15 nieuwe vragen gevraagd. */
    private fun generateBank(topic: JSONObject, band: Int): Int {
        val topicId = topic.optString("id")
        val goals = Store.goalsOfTopic(topicId).filter { it.optBoolean("active", true) }
        if (goals.isEmpty()) return 0
        // chunks never returns an empty list, so the modulo below cannot divide by zero.
        val parts = chunks(topicSource(topic, goals))
        // Bands rotate over the parts: with 3 parts, band 1 uses part 0, band 2 part 1, and band 7
        // uses part (6 % 3) = 0.
        val source = parts[(band - 1) % parts.size]
        val existing = Store.topicQuestionTexts(topicId)
        val done = topic.optJSONObject("bankDone")?.optInt(band.toString()) ?: 0
        // With BankPerBand 20, done 12 asks for 8, done 18 asks for 4 (raised from 2), and done 0
        // asks for 15 (capped from 20).
        val want = (Store.read(BankPerBand) - done).coerceIn(4, 15)
        val made = ArrayList<JSONObject>()
        try {
            val obj = askJson(
                Prompts.bank(topic.optString("title"), goals, band, source, existing, want),
                true,
            )
            val dedup = Dedup(existing)
            for (o in obj.optJSONArray("vragen")?.objects().orEmpty()) {
                // The model's index is 1-based and clamped: a missing index maps to the first
                // goal, and 9 with 3 goals maps to the last.
                val goalIdx = (o.optInt("leerdoel", 1) - 1).coerceIn(0, goals.size - 1)
                parseQuestion(o, goals[goalIdx].optString("id"), band, "bank")
                    ?.takeIf { dedup.add(it.optString("q")) }?.let {
                        it.put("topicId", topicId); made.add(it)
                    }
            }
        } catch (_: BadOutput) { /* dit onderwerp een andere keer */ }
        Store.write(AddBankQuestionsAction(topicId, band, made))
        return made.size
    }

    /** De brontekst van een onderwerp: eigen stuk (upload) voorop, zo niet de
     *  aan de leerdoelen gekoppelde stukken. */
    private fun topicSource(topic: JSONObject, goals: List<JSONObject>): String =
        if (goals.any { it.optString("sourceType") == "plan" }) topic.optString("source")
        else goals.filter { it.optString("source").isNotBlank() }
            .joinToString("\n\n") { "## ${it.optString("title")}\n${it.optString("source").take(4000)}" }

    // ---- Voorraad aanvullen ------------------------------------------------

    /** Eén vraag uit de modeluitvoer omzetten; null als die onbruikbaar is
     *  (leeg, te lang, onbekend type, of bij meerkeuze te weinig
     *  verschillende foute antwoorden). */
    private fun parseQuestion(o: JSONObject, goalId: String, level: Int, src: String): JSONObject? {
        val type = o.optString("type").lowercase().trim()
        val q = o.optString("vraag").trim()
        // The bank allows questions up to 600 characters, twice the per-goal limit in generateFor.
        if (q.isEmpty() || q.length > 600) return null
        val expl = o.optString("uitleg")
        val lesson = o.optString("les")
        // Keeps up to 5 non-empty grading points.
        val points = (o.optJSONArray("punten") ?: JSONArray()).strings()
            .map { it.trim() }.filter { it.isNotEmpty() }.take(5)
        return when (type) {
            "mc" -> {
                val good = o.optString("goed").trim()
                val wrong = (o.optJSONArray("fout") ?: JSONArray()).strings().map { it.trim() }
                    .filter { it.isNotEmpty() && !it.equals(good, true) }.distinctBy { norm(it) }
                // Needs a correct answer of at most 160 characters and 2 distinct wrong answers;
                // at most 3 are kept.
                if (good.isEmpty() || good.length > 160 || wrong.size < 2) null
                else question(goalId, level, "mc", q, good, wrong.take(3), expl, emptyList(), src, lesson)
            }
            "tf" -> {
                // Any other string, such as "nee", means false. A missing value or a non-string,
                // non-boolean value returns null from the whole method.
                val t = when (val g = o.opt("goed")) {
                    is Boolean -> g; is String -> g.trim().lowercase() in setOf("true", "waar", "yes", "ja")
                    else -> return null
                }
                // Stored as text, with the opposite statement as the only wrong answer.
                question(goalId, level, "tf", q, if (t) "Waar" else "Niet waar",
                    listOf(if (t) "Niet waar" else "Waar"), expl, emptyList(), src, lesson)
            }
            "code", "open", "photo" -> {
                val good = o.optString("goed").trim()
                if (good.isEmpty()) null
                else question(goalId, level, type, q, good.take(1200), emptyList(), expl, points, src, lesson)
            }
            else -> null
        }
    }

    /** Vragen aanvullen voor elk leerdoel dat er te weinig heeft, daarna
     *  (als die aan staan) tekenvragen. */
    private fun doRefill(): String? {
        val todo = Store.read(GoalsNeedingQuestions)
        var failed = 0
        todo.forEachIndexed { i, g ->
            progress("Vragen maken (${i + 1}/${todo.size}): ${g.optString("title")}")
            // A goal whose output stays unusable gets an empty write and is counted; other
            // exceptions abort the job.
            try { generateFor(g) } catch (_: BadOutput) { failed++; Store.write(AddQuestionsAction(g.optString("id"), emptyList())) }
        }
        // Tekenvragen alleen als die aan staan.
        val draw = if (Store.settings().optBoolean("drawEnabled")) Store.read(GoalsNeedingDrawAction) else emptyList()
        draw.forEachIndexed { i, g ->
            progress("Tekenvragen bekijken (${i + 1}/${draw.size}): ${g.optString("title")}")
            // Unusable drawing output marks the goal as not drawable.
            try { generateDraw(g) } catch (_: BadOutput) { Store.setNoDraw(g.optString("id")) }
        }
        // Thrown only after every goal was handled, so earlier writes stay, but the job ends as an
        // error and the summary is dropped.
        if (failed > 0)
            throw BadOutput("Bij $failed leerdoel(en) gaf het model geen bruikbare vragen; dat wordt later opnieuw geprobeerd")
        return if (todo.isEmpty()) null else "Vragen bijgevuld voor ${todo.size} leerdoel(en)"
    }

    /** Een wisselend stuk bron, zodat vragen over het hele fragment verdeeld
     *  worden in plaats van steeds over het begin. */
    private fun pickChunk(source: String, round: Int): String {
        // In generateFor the round is existing/4: 0–3 existing questions use chunk 0, 4–7 use
        // chunk 1, wrapping around the chunk count.
        val cs = chunks(source); return cs[round % cs.size]
    }

    private fun goalSource(g: JSONObject): String =
        if (g.optString("sourceType") == "plan")
            /**
             * A plan-sourced goal whose topic no longer exists gets an empty source.
             */
            Store.topicCopy(g.optString("topicId"))?.optString("source").orEmpty()
        else g.optString("source")

    /** Nieuwe vragen voor één leerdoel: één aanroep voor meerkeuzevragen en,
     *  alleen bij een nieuw doel op het laagste niveau, één voor de
     *  waar/niet-waar-stellingen. */
    private fun generateFor(g: JSONObject) {
        val goalId = g.optString("id")
        val d = g.optInt("d", 1)
        // d 1–3 maps to level 1, 4–6 to level 2, higher to level 3, so d = 5 gives level 2.
        val level = levelOf(d)
        val (existing, hardOnes) = Store.read(QuestionContext(goalId))
        // Dedup over alle vragen, niet alleen die van dit leerdoel.
        val dedup = Dedup(Store.allQuestionTexts())
        val made = ArrayList<JSONObject>()

        val src = pickChunk(goalSource(g), existing.size / 4)
        val mc = askJson(Prompts.multipleChoice(g, level, src, existing, hardOnes, 4))
        for (o in mc.optJSONArray("vragen")?.objects().orEmpty()) {
            val good = o.optString("goed").trim()
            val wrong = (o.optJSONArray("fout") ?: JSONArray()).strings().map { it.trim() }
                .filter { it.isNotEmpty() && !it.equals(good, true) }
                .distinctBy { norm(it) }.take(3)
            val q = o.optString("vraag").trim()
            // Limits here are stricter than in parseQuestion: 300 characters for the question, 140
            // for the answer.
            if (q.isEmpty() || q.length > 300 || good.isEmpty() || good.length > 140 || wrong.size < 2) continue
            // Questions store the raw d, not the level used in the prompt.
            if (dedup.add(q)) made.add(question(goalId, d, "mc", q, good, wrong, o.optString("uitleg"), emptyList(), "gen", o.optString("les")))
        }
        if (level == 1 && existing.isEmpty()) {
            // The statements prompt gets the new questions so it avoids repeating them, and a
            // failure here does not lose the multiple-choice questions.
            val tf = try { askJson(Prompts.trueFalse(g, level, src, made.map { it.optString("q") }, 3)) }
                catch (_: BadOutput) { null }
            for (o in tf?.optJSONArray("stellingen")?.objects().orEmpty()) {
                val q = o.optString("stelling").trim()
                // Statements without a "waar" field are skipped instead of being read as false.
                if (q.isEmpty() || q.length > 300 || !o.has("waar")) continue
                if (!dedup.add(q)) continue
                val v = o.optBoolean("waar")
                made.add(question(goalId, d, "tf", q, if (v) "Waar" else "Niet waar",
                    listOf(if (v) "Niet waar" else "Waar"), o.optString("uitleg"), emptyList(), "gen", ""))
            }
        }
        // Written even when empty.
        Store.write(AddQuestionsAction(goalId, made))
    }

    /** Tekenvragen voor één leerdoel (hooguit twee); zonder bruikbare vraag
     *  wordt het doel als niet-tekenbaar gemarkeerd. */
    private fun generateDraw(g: JSONObject) {
        val goalId = g.optString("id")
        val d = g.optInt("d", 1)
        val existing = Store.read(QuestionContext(goalId)).first
        // Drawing prompts always use the first chunk of the source.
        val obj = askJson(Prompts.drawing(g, levelOf(d), pickChunk(goalSource(g), 0), existing))
        val made = ArrayList<JSONObject>()
        for (o in obj.optJSONArray("tekenvragen")?.objects().orEmpty()) {
            val q = o.optString("opdracht").trim()
            val answer = o.optString("antwoord").trim()
            if (q.isNotEmpty() && q.length <= 300 && answer.isNotEmpty())
                made.add(question(goalId, d, "draw", q, answer.take(500), emptyList(), "", emptyList(), "gen", ""))
        }
        // At most two drawing questions are stored, even if more were valid.
        if (made.isEmpty()) Store.setNoDraw(goalId) else Store.write(AddQuestionsAction(goalId, made.take(2)))
    }

    // ---- Beoordelen en uitleg (aanroep op verzoek) -------------------------

    /** Een antwoord laten beoordelen door het model; geeft "goed" en "feedback" terug. */
    fun grade(questionId: String, kind: String, payload: String): JSONObject {
        val q = Store.questionCopy(questionId) ?: throw IOException("Vraag niet gevonden")
        val points = (q.optJSONArray("points") ?: JSONArray()).strings()
        val question = q.optString("q"); val correct = q.optString("correct")
        // Photo grading gets 90 seconds and other kinds 60. For "code" and "open" the answer goes
        // into the prompt, capped at 6000 and 3000 characters.
        val obj = when (kind) {
            "photo" -> Llm.chatJson(Prompts.gradePhoto(question, correct, points), payload, 90_000)
            "code" -> Llm.chatJson(Prompts.gradeCode(question, correct, points, payload.take(6000)),
                readTimeoutMs = 60_000)
            "open" -> Llm.chatJson(Prompts.gradeText(question, correct, points, payload.take(3000)),
                readTimeoutMs = 60_000)
            else -> Llm.chatJson(Prompts.grade(question, correct), payload, 60_000)
        }
        // There is no retry here, unlike askJson, and a missing verdict is an error.
        if (!obj.has("goed")) throw BadOutput("Geen oordeel van het model")
        return JSONObject().put("goed", obj.optBoolean("goed"))
            .put("feedback", obj.optString("feedback").trim().take(400))
    }

    fun explain(questionId: String, given: String): String {
        val q = Store.questionCopy(questionId) ?: throw IOException("Vraag niet gevonden")
        val goal = Store.goalCopy(q.optString("goalId"))
        // Without a goal, the explanation prompt gets an empty source.
        val source = goal?.let { pickChunk(goalSource(it), 0) } ?: ""
        val obj = Llm.chatJson(Prompts.explain(q, goal, given, source), readTimeoutMs = 60_000)
        val text = obj.optString("uitleg").trim()
        if (text.isEmpty()) throw BadOutput("Geen uitleg van het model")
        return text.take(3000)
    }

    // ---- Hulpmiddelen ------------------------------------------------------

    private fun question(goalId: String, d: Int, type: String, q: String, correct: String,
                          wrong: List<String>, expl: String, points: List<String>,
                          src: String, lesson: String) = JSONObject()
        .put("id", Store.newId()).put("goalId", goalId).put("difficulty", d.coerceIn(1, 10))
        .put("type", type).put("q", q).put("correct", correct).put("wrong", JSONArray(wrong))
        .put("expl", expl.trim().take(400)).put("lesson", lesson.trim().take(1500))
        .put("points", JSONArray(points)).put("src", src)

    private fun levelOf(d: Int) = if (d <= 3) 1 else if (d <= 6) 2 else 3

    /**
     * "Na-Cl!" becomes "nacl".
     */
    private fun norm(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /** Woordenset van een tekst; korte woorden tellen alleen mee als ze een
     *  cijfer bevatten of helemaal in hoofdletters staan (afkortingen). */
    private fun words(s: String): Set<String> =
        s.split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length >= 3 || it.any { c -> c.isDigit() } || (it.isNotEmpty() && it.all { c -> c.isUpperCase() }) }
            .map { it.lowercase() }
            .toSet()

    /** Dubbele-vragendetector: jaccard-overlap van woordensets, of bijna
     *  volledige overlap met de kleinste set bij langere vragen. */
    private class Dedup(existing: List<String>) {
        // Texts that have no counted words are left out, since they could never match.
        private val sets = existing.map { words(it) }.filter { it.isNotEmpty() }.toMutableList()

        fun add(q: String): Boolean {
            val w = words(q)
            // A question with no counted words is rejected as if it were a duplicate.
            if (w.isEmpty()) return false
            val dup = sets.any { s ->
                val inter = s.intersect(w).size.toDouble()
                // A set of 10 words and a new set of 6 words that are all in it give a Jaccard
                // score of 0.6, but containment 6/6 = 1 with a smaller set of at least 5 words, so
                // it counts as a duplicate.
                inter / (s.size + w.size - inter) >= 0.7 ||
                    inter / minOf(s.size, w.size) >= 0.9 && minOf(s.size, w.size) >= 5
            }
            // Accepted questions join the sets, so later questions in the same batch are compared
            // with them.
            if (!dup) sets.add(w)
            return !dup
        }
    }
}
