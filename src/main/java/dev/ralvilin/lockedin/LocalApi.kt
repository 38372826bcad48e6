/*
 * Turns one local web request, given as method, path with query and body text, into a status code
 * and a JSON text, without touching the network itself. handle parses the path and body and passes
 * them to route, which picks a branch by method and path segments and calls Store, Generator, Llm
 * and Notify. Every error thrown along the way is caught in handle and turned into a JSON error
 * body with a matching status. Course settings from a PUT are clamped to LIMITS before they are
 * saved.
 */
package dev.ralvilin.lockedin

import android.content.Context
import android.net.Uri
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * De logica achter de lokale webpagina, als pure functie.
 *
 * handle() kent het netwerk niet: een route in, een status + tekst uit.
 */
object LocalApi {

    /** Een klaar antwoord: statuscode en de tekst die naar de browser gaat. */
    class Res(val code: Int, val body: String)

    /**
     * Thrown only inside route, so that handle can answer with the exact status and message it
     * carries.
     */
    private class ApiError(val code: Int, msg: String) : Exception(msg)

    /**
     * The body is always a JSON object of the form {"error": msg}.
     */
    fun error(code: Int, msg: String) = Res(code, JSONObject().put("error", msg).toString())

    /** De grenzen waarbinnen per cursus kan worden bijgesteld. */
    val LIMITS = mapOf(
        "perQuiz" to (1..10), "bankSize" to (10..300),
        "masterPct" to (50..100), "masterN" to (1..50),
        "examSize" to (5..60), "examPass" to (50..100),
    )

    fun handle(ctx: Context, method: String, pathAndQuery: String, bodyText: String): Res =
        try {
            /**
             * The prefix only gives Uri.parse a full URL to read. The first path segment is then
             * dropped, so "/api/courses/abc/logbook" becomes [courses, abc, logbook].
             */
            val uri = Uri.parse("http://local$pathAndQuery")
            /**
             * A blank body counts as an empty object. Malformed JSON throws here and ends up as a
             * 500 in the last catch.
             */
            val body = if (bodyText.isBlank()) JSONObject() else JSONObject(bodyText)
            val out = route(ctx, method, uri.pathSegments.drop(1), uri, body)
            Res(200, out.toString())
        } catch (e: ApiError) {
            error(e.code, e.message ?: "")
        } catch (e: BadOutput) {
            // The catch order sets the status: ApiError keeps its own code, BadOutput and
            // IOException give 502, and anything else gives 500.
            error(502, e.message ?: "Het model gaf geen bruikbaar antwoord")
        } catch (e: IOException) {
            error(502, e.message ?: "Endpoint onbereikbaar")
        } catch (e: Exception) {
            error(500, e.message ?: e.javaClass.simpleName)
        }

    private fun route(ctx: Context, method: String, parts: List<String>, uri: Uri, b: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        // Missing segments become "", so the branches below can test isEmpty() instead of checking
        // for null.
        val p0 = parts.getOrNull(0) ?: ""
        val p1 = parts.getOrNull(1) ?: ""
        val p2 = parts.getOrNull(2) ?: ""
        // The branches are tried in order. Creating a course must come before the existence check
        // at "courses", and every course branch after that check may assume the course exists.
        return when {
            method == "GET" && p0 == "state" -> Store.stateJson(now)
            method == "GET" && p0 == "gate" -> Store.gateJson(now)

            method == "PUT" && p0 == "pins" -> {
                // De vastgepinde cursussen: hooguit drie, en alleen cursussen die
                // er nog zijn.
                val requested = (b.optJSONArray("ids") ?: JSONArray()).strings()
                    .distinct().filter(Store::courseExists)
                // The check runs after duplicates and unknown ids are removed, so ["a","a","b"]
                // counts as two.
                if (requested.size > 3)
                    throw ApiError(400, "Je kunt hooguit drie cursussen vastpinnen")
                Store.setPins(requested)
                JSONObject().put("ids", JSONArray(requested))
            }

            method == "POST" && p0 == "courses" && p1.isEmpty() -> {
                // Nieuwe cursus uit een gemaakt plan.
                val md = b.optString("md")
                val name = b.optString("name").ifBlank { "plan.md" }.take(200)
                if (md.isBlank()) throw ApiError(400, "Het plan is leeg")
                val given = b.optString("title").trim().take(100)
                // Without a title, the file name minus its last extension is used: "notes.md"
                // gives "notes", and a name without a dot is kept whole.
                val id = Store.write(CreateCourseAction(given.ifEmpty { name.substringBeforeLast('.') }))
                try {
                    Generator.importPlan(id, name, md)
                } catch (e: IOException) {
                    // The course is written before the plan is read, so a plan that cannot be read
                    // removes it again.
                    Store.deleteCourse(id) // geen lege cursus achterlaten
                    throw ApiError(400, e.message
                        ?: "Dit plan kon niet worden gelezen")
                }
                JSONObject().put("id", id)
            }

            // This check applies to every method, so it returns 404 before any course branch below
            // acts on an unknown id.
            p0 == "courses" && !Store.courseExists(p1) ->
                throw ApiError(404, "Cursus niet gevonden")

            method == "GET" && p0 == "courses" && p2.isEmpty() ->
                JSONObject().put("course", Store.read(CourseJson(p1, now)))

            method == "GET" && p0 == "courses" && p2 == "logbook" ->
                JSONObject().put("md", Store.read(Logbook(p1, now)))

            method == "POST" && p0 == "courses" && p2 == "refill" -> {
                Store.write(ResetFailsBlock)
                Generator.refill()
                empty
            }

            method == "DELETE" && p0 == "courses" -> {
                Store.deleteCourse(p1)
                empty
            }

            // Only a non-empty title is saved. Settings are saved only when present. A changed
            // plan is read in again, and otherwise the bank is just refilled.
            method == "PUT" && p0 == "courses" -> { // naam en plan corrigeren
                val newTitle = b.optString("title").trim().take(100)
                if (newTitle.isNotEmpty()) Store.setCourseTitle(p1, newTitle)
                b.optJSONObject("settings")?.let(::saveCourseSettings)
                val md = b.optString("md")
                if (md.isNotBlank() && md != Store.courseMd(p1)) {
                    // Een aangepast plan: opnieuw inlezen.
                    try {
                        val name = b.optString("name").ifBlank { "plan.md" }.take(200)
                        // Unlike creation, a failed read here leaves the course and its old plan
                        // in place.
                        Generator.importPlan(p1, name, md)
                    } catch (e: IOException) {
                        throw ApiError(400, e.message
                            ?: "Dit plan kon niet worden gelezen")
                    }
                } else {
                    Generator.refill()
                }
                empty
            }

            method == "PUT" && p0 == "goals" -> { // doel aan of uit
                // A missing "active" counts as true, and only switching a goal on triggers a
                // refill.
                Store.setGoalActive(p1, b.optBoolean("active", true))
                if (b.optBoolean("active", true)) Generator.refill()
                empty
            }

            method == "POST" && p0 == "goals" && p2 == "source" -> {
                // An unknown or missing action falls through to setSource with the raw "input"
                // text.
                when (b.optString("action")) {
                    "wiki" -> Generator.findSource(p1)
                    "model" -> Generator.useModelKnowledge(p1)
                    else -> Generator.setSource(p1, b.optString("input"))
                }
                empty
            }

            method == "GET" && p0 == "quiz" -> {
                // A comma list such as "a,,b" gives {a, b}, because empty parts are dropped.
                val skip = (uri.getQueryParameter("skip") ?: "")
                    .split(',').filter(String::isNotEmpty).toSet()
                // A missing or non-numeric n becomes 0, and a missing course becomes "".
                val n = uri.getQueryParameter("n")?.toIntOrNull() ?: 0
                JSONObject().put("questions",
                    Store.read(PickQuiz(n, now, skip, uri.getQueryParameter("course") ?: "")))
            }

            method == "POST" && p0 == "answer" -> {
                val out = Store.recordAnswer(b.optString("id"), b.optBoolean("correct"), now)
                (out.optJSONArray("sections") ?: JSONArray()).strings().forEach {
                    // One notification is sent for each section id listed in the answer result.
                    Notify.sectionMastered(ctx, it)
                }
                out
            }

            method == "POST" && p0 == "finish" -> {
                Store.write(FinishQuizAction(now, b.optInt("correct")))
                Generator.refill()
                // After the finish is recorded and the bank refilled, only the "runtime" part of
                // the state is returned.
                Store.stateJson(now).getJSONObject("runtime")
            }

            method == "POST" && p0 == "grade" -> {
                val kind = b.optString("kind")
                val payload = b.optString("payload")
                // Limits are checked before grading. Code or open answers must be non-blank and at
                // most 8000 characters. Drawings and photos must be data:image/ URLs of at most
                // 6,000,000 characters. Any other kind is rejected.
                when (kind) {
                    "code", "open" -> if (payload.isBlank() || payload.length > 8000)
                        throw ApiError(400, "Leeg of te lang antwoord")
                    "draw", "photo" -> if (!payload.startsWith("data:image/")
                        || payload.length > 6_000_000
                    ) throw ApiError(400, "Geen bruikbare afbeelding")
                    else -> throw ApiError(400, "Onbekend soort antwoord")
                }
                Generator.grade(b.optString("id"), kind, payload)
            }

            method == "POST" && p0 == "explain" ->
                JSONObject().put("text",
                    Generator.explain(b.optString("id"), b.optString("given")))

            method == "GET" && p0 == "exam" -> JSONObject()
                .put("questions", Store.read(PickExam(uri.getQueryParameter("topic") ?: "")))
                .put("course", Store.courseOfTopic(uri.getQueryParameter("topic") ?: ""))

            method == "POST" && p0 == "exam" -> {
                val answers = (b.optJSONArray("answers") ?: JSONArray()).objects()
                    .map { it.optString("id") to it.optBoolean("goed") }
                val out = Store.write(FinishExamAction(answers, now, b.optString("topic")))
                (out.optJSONArray("sections") ?: JSONArray()).strings().forEach {
                    Notify.sectionMastered(ctx, it)
                }
                // An exam notification is sent only when the result has an "exam" object marked
                // passed.
                out.optJSONObject("exam")?.let { ex ->
                    if (ex.optBoolean("passed"))
                        Notify.examPassed(ctx, out.optString("topic"), ex.optInt("score"))
                }
                Generator.refill()
                out
            }

            method == "GET" && p0 == "llm" -> {
                val s = Store.settings()
                JSONObject().put("baseUrl", s.optString("baseUrl"))
                    .put("model", s.optString("model"))
                    .put("bankModel", s.optString("bankModel"))
                    .put("apiKey", "") // de sleutel zelf gaat niet terug naar de browser
                    .put("hasKey", s.optString("apiKey").isNotBlank())
                    .put("models", Store.read(StatusModels))
            }

            method == "PUT" && p0 == "llm" && p1.isEmpty() -> {
                Store.write { st ->
                    val s = st.getJSONObject("settings")
                    for (k in listOf("baseUrl", "model", "bankModel")) {
                        // Only fields present in the body are changed. A present but empty value
                        // is stored as "".
                        if (b.has(k)) s.put(k, b.optString(k).trim())
                    }
                    // Leeg laat de bewaarde sleutel onaangetast.
                    val key = b.optString("apiKey")
                    if (key.isNotBlank()) s.put("apiKey", key.trim())
                }
                empty
            }

            method == "POST" && p0 == "llm" && p1 == "test" -> {
                val models = Llm.models()
                // The model list is stored before the chat test, so it stays saved even if the
                // test call fails afterwards.
                Store.write(SetModelsBlock(models))
                Llm.chatJson("Antwoord alleen met deze JSON: {\"ok\":true}")
                // Met een apart vragenbank-model wordt dat ook getest.
                val hasBankModel = Store.settings().optString("bankModel").isNotBlank()
                // The bank model is tested only when one is set, and the reply text mentions it
                // only then.
                if (hasBankModel) Llm.chatJson("Antwoord alleen met deze JSON: {\"ok\":true}", bank = true)
                Generator.refill()
                JSONObject()
                    .put("text", "Verbinding werkt · ${models.size} model(len) gevonden" +
                        if (hasBankModel) " · vragenbank-model werkt" else "")
            }

            else -> throw ApiError(404, "Niet gevonden")
        }
    }

    private fun saveCourseSettings(incoming: JSONObject) {
        Store.write { st ->
            val cur = st.getJSONObject("settings")
            for ((k, r) in LIMITS) {
                // Each LIMITS key that is present is read as an integer, keeping the current value
                // if it is not a number, then clamped to its inclusive range: perQuiz 25 becomes
                // 10, and bankSize 3 becomes 10.
                if (incoming.has(k)) cur.put(k, incoming.optInt(k, cur.optInt(k))
                    .coerceIn(r.first, r.last))
            }
            // Any other sourceMode, or none, leaves the stored mode unchanged.
            if (incoming.optString("sourceMode") in setOf("wiki", "ask", "model"))
                cur.put("sourceMode", incoming.optString("sourceMode"))
            // Taalinstellingen, ingekort tot 30 tekens.
            for (k in listOf("qLang", "wikiLang")) {
                if (incoming.has(k)) cur.put(k, incoming.optString(k).trim().take(30))
            }
        }
    }

    /**
     * A getter returns a new object on each use, so no shared instance can be changed by a caller.
     */
    private val empty: JSONObject get() = JSONObject()

}
