package dev.ralvilin.lockedin

import com.sun.net.httpserver.HttpServer
import dev.ralvilin.lockedin.Harness.call
import dev.ralvilin.lockedin.Harness.goalJson
import dev.ralvilin.lockedin.Harness.ok
import dev.ralvilin.lockedin.Harness.topicIds
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Background work and model calls on the stand-ins stubs/llm.js and stubs/wiki.js. */
@RunWith(RobolectricTestRunner::class)
class LlmTest {
    /**
     * Page texts for wiki.js are kept here as <title>.txt; a topic whose file is missing gets no
     * wiki source, as the Zwaartekracht cases show.
     */
    private val wikiDir: File = Files.createTempDirectory("wiki").toFile()
    /**
     * Both stubs start in their constructors on free loopback ports; the two model names are what
     * llm.js lists, as the model test expects.
     */
    private val llm = Harness.Stub("llm.js", "stub-klein", "stub-groot")
    private val wiki = Harness.Stub("wiki.js", wikiDir.path)

    /**
     * Only Fotosynthese has a page at start. All https URLs, the nl.wikipedia.org ones included,
     * go to the wiki stub, and the model base ends in /v1 so Llm appends /models and
     * /chat/completions to it.
     */
    @Before fun start() {
        File(wikiDir, "Fotosynthese.txt").writeText(FOTO)
        Harness.routeHttps(wiki.port)
        Harness.start()
        ok("PUT", "/api/llm", JSONObject().put("baseUrl", "${llm.url}/v1").put("model", "stub-klein"))
        settings("bankSize" to 10)
    }

    /**
     * idle runs first, so no queued job still talks to a stub or reads the directory while they
     * are torn down.
     */
    @After fun stop() { Harness.idle(); llm.close(); wiki.close(); wikiDir.deleteRecursively() }

    private fun settings(vararg kv: Pair<String, Any>) = Store.write { st -> kv.forEach { (k, v) -> st.getJSONObject("settings").put(k, v) } }
    /**
     * Copies the status through its string form, so later writes to the state do not change the
     * returned object.
     */
    private fun status() = Store.read { JSONObject(it.getJSONObject("status").toString()) }
    private fun import(md: String) = ok("POST", "/api/courses", JSONObject().put("title", "Bio").put("md", md)).getString("id").also { Harness.idle() }
    private fun goals(courseId: String) = ok("GET", "/api/courses/$courseId").getJSONObject("course").getJSONArray("goals").objects()
    private fun questionsOf(goalId: String) = Store.questions().filter { it.getString("goalId") == goalId }
    private fun source(goalId: String, body: JSONObject) { ok("POST", "/api/goals/$goalId/source", body); Harness.idle() }

    /**
     * # names the course, ## gives two modules and ### the four goals, each with its own text as
     * plan source. After the import every topic has a bank, and a quiz draws three questions, the
     * default perQuiz, all from these goals.
     */
    @Test fun importedPlanGetsGoalsFromThePlanAndAQuestionBankPerTopic() {
        val id = import("# Biologie\n\n## Cellen\n\n### Celkern\n\n$KERN\n\n### Celwand\n\n$WAND\n\n## Planten\n\n### Fotosynthese\n\n$FOTO\n\n### Wortels\n\n$WORTEL\n")
        val course = ok("GET", "/api/courses/$id").getJSONObject("course")
        assertEquals(2, course.getJSONArray("modules").length())
        val goals = course.getJSONArray("goals").objects()
        assertEquals(listOf("Celkern", "Celwand", "Fotosynthese", "Wortels"), goals.map { it.getString("title") })
        assertTrue(goals.all { it.getString("sourceType") == "plan" })
        val topics = course.getJSONArray("topics").objects()
        assertTrue(topics.all { it.getInt("bank") > 0 })
        assertEquals("Vragenbank: ${course.getInt("bank")} vragen gemaakt", status().getString("text"))
        val quiz = ok("GET", "/api/quiz?course=$id").getJSONArray("questions").objects()
        assertEquals(3, quiz.size)
        assertTrue(quiz.all { q -> goals.any { it.getString("id") == q.getString("goalId") } })
    }

    /**
     * With the default source mode a goal without text looks for a Wikipedia page: Fotosynthese
     * finds its file, while Zwaartekracht does not and is marked nodig. Mode model sets every goal
     * to model, and mode ask leaves all of them nodig.
     */
    @Test fun sourcesFollowTheSourceMode() {
        val wikiCourse = import("## Fotosynthese\n$SHORT_FOTO\n\n## Zwaartekracht\n$SHORT_ZWAARTE")
        val (foto, zwaarte) = goals(wikiCourse)
        assertEquals("wiki" to "https://nl.wikipedia.org/wiki/Fotosynthese", foto.getString("sourceType") to foto.getString("sourceUrl"))
        assertEquals("nodig", zwaarte.getString("sourceType"))
        settings("sourceMode" to "model")
        assertTrue(goals(import("## Wortels\n$SHORT_ZWAARTE")).all { it.getString("sourceType") == "model" })
        settings("sourceMode" to "ask")
        assertTrue(goals(import("## Wortels\n$SHORT_ZWAARTE")).all { it.getString("sourceType") == "nodig" })
    }

    /**
     * Walks one goal through the manual sources: a failed wiki lookup sets the status error, model
     * and wiki succeed once possible, a short text is refused, a long one is stored verbatim as
     * tekst, and a URL is fetched through the https route and stored as url.
     */
    @Test fun goalSourcesCanBeSetByHand() {
        settings("sourceMode" to "ask")
        val g = goals(import("## Zwaartekracht\n$SHORT_ZWAARTE"))[0].getString("id")
        source(g, JSONObject().put("action", "wiki"))
        assertEquals("Geen passende Wikipedia-pagina gevonden voor \"Zwaartekracht\"", status().getString("error"))
        source(g, JSONObject().put("action", "model"))
        assertEquals("model", goalJson(g).getString("sourceType"))
        assertTrue(questionsOf(g).isNotEmpty())
        File(wikiDir, "Zwaartekracht.txt").writeText(ZWAARTE)
        source(g, JSONObject().put("action", "wiki"))
        assertEquals("wiki", goalJson(g).getString("sourceType"))
        source(g, JSONObject().put("input", "Te kort."))
        assertEquals("Te weinig tekst om vragen van te maken", status().getString("error"))
        source(g, JSONObject().put("input", ZWAARTE))
        assertEquals("tekst" to ZWAARTE, goalJson(g).getString("sourceType") to goalJson(g).getString("source"))
        source(g, JSONObject().put("input", "https://nl.wikipedia.org/wiki/Fotosynthese"))
        assertEquals("url", goalJson(g).getString("sourceType"))
        assertTrue(goalJson(g).getString("source").contains("bladgroen") && !goalJson(g).getString("source").contains("Hoofdpagina"))
    }

    /**
     * In ask mode the three list items become goals without sources; two get text by hand and the
     * third stays empty. Because the topic has no bank, refill generates per goal: only
     * Fotosynthese gets a draw question, Wortels is flagged noDraw, and no question is taken from
     * a bank.
     */
    @Test fun refillMakesQuestionsPerGoalWhereTheTopicHasNoBank() {
        settings("sourceMode" to "ask", "drawEnabled" to true)
        val id = import("## Planten\n- Fotosynthese in het blad\n- Wortels in de bodem\n- Bloemen en bestuiving\n\nDit onderwerp gaat over de bouw en de werking van planten.")
        val (foto, wortel, _) = goals(id).map { it.getString("id") }
        Store.write(SetGoalSourceBlock(foto, "tekst", FOTO, ""))
        Store.write(SetGoalSourceBlock(wortel, "tekst", WORTEL, ""))
        ok("POST", "/api/courses/$id/refill"); Harness.idle()
        assertEquals(setOf("mc", "tf", "draw"), questionsOf(foto).map { it.getString("type") }.toSet())
        assertEquals(setOf("mc", "tf"), questionsOf(wortel).map { it.getString("type") }.toSet())
        assertTrue(goalJson(wortel).getBoolean("noDraw"))
        assertTrue(Store.questions().none { it.getString("src") == "bank" })
    }

    /**
     * Makes a 60 by 40 PNG as a data: URL, the form the page sends drawings in. With stroke, a 30
     * by 4 bar is painted over the background; without it, the image is a plain fill.
     */
    private fun png(stroke: Boolean): String {
        val img = BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply { color = Color(0xF4F4EC); fillRect(0, 0, 60, 40); if (stroke) { color = Color(0x1A1A2E); fillRect(10, 10, 30, 4) } }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }

    /**
     * Each call makes a new course with one topic and a Celwand goal, then puts the typed question
     * with its grading points in the bank; returns the question id.
     */
    private fun typed(type: String, correct: String, vararg points: String): String {
        val q = JSONObject().put("id", Store.newId()).put("type", type).put("q", "Waarom hebben planten een celwand?")
            .put("correct", correct).put("points", JSONArray(points.toList())).put("difficulty", 1).put("src", "gen")
        val t = topicIds(Harness.course("Bio", "Cellen"))[0]
        Store.write(AddQuestionsAction(Harness.goal(t, "Celwand").also { q.put("goalId", it) }, listOf(q)))
        return q.getString("id")
    }

    private fun grade(id: String, kind: String, payload: String) =
        call("POST", "/api/grade", JSONObject().put("id", id).put("kind", kind).put("payload", payload))

    /**
     * Open and code answers pass when they carry the expected points, even with other indentation;
     * drawings pass with a stroke and fail when blank. Blank text, 8001 characters and a payload
     * that is no image give 400, and an unknown id gives 502.
     */
    @Test fun answersAreGradedAgainstTheModelAnswer() {
        val open = typed("open", "De celwand geeft stevigheid.", "stevigheid", "cellulose")
        val right = grade(open, "open", "Door cellulose in de celwand krijgt de cel stevigheid.").second
        assertTrue(right.getBoolean("goed"))
        val wrong = grade(open, "open", "Voor de kleur van het blad.").second
        assertFalse(wrong.getBoolean("goed")); assertTrue(wrong.getString("feedback").contains("cellulose"))
        val code = typed("code", "def kwadraat(x):\n    return x * x", "return x * x")
        assertTrue(grade(code, "code", "def kwadraat(x):\n  return x * x").second.getBoolean("goed"))
        val draw = typed("draw", "Een schema met een celwand.")
        assertTrue(grade(draw, "draw", png(true)).second.getBoolean("goed"))
        assertFalse(grade(draw, "photo", png(false)).second.getBoolean("goed"))
        assertEquals(400, grade(open, "open", " ").first)
        assertEquals(400, grade(open, "open", "x".repeat(8001)).first)
        assertEquals(400, grade(draw, "draw", "geen plaatje").first)
        assertEquals(502, grade("onbekend", "open", "iets").first)
    }

    /**
     * The explanation must name both the given wrong answer and the model answer.
     */
    @Test fun explainBuildsOnTheGivenAnswer() {
        val id = typed("open", "Cellulose")
        val text = ok("POST", "/api/explain", JSONObject().put("id", id).put("given", "Zetmeel")).getString("text")
        assertTrue(text.contains("Zetmeel") && text.contains("Cellulose"))
    }

    /**
     * The connection test lists the endpoint's models, stores them for GET /api/llm and also tries
     * the bank model; once the stub is closed, the same test returns 502.
     */
    @Test fun modelTestStoresModelsAndChecksTheBankModel() {
        settings("bankModel" to "stub-groot")
        assertEquals("Verbinding werkt · 2 model(len) gevonden · vragenbank-model werkt", ok("POST", "/api/llm/test").getString("text"))
        assertEquals(listOf("stub-klein", "stub-groot"), ok("GET", "/api/llm").getJSONArray("models").strings())
        llm.close()
        assertEquals(502, call("POST", "/api/llm/test").first)
    }

    /**
     * The bare server always answers with text that has no braces, so Llm.chatJson throws
     * BadOutput on every call.
     */
    @Test fun replyWithoutJsonIsAskedOnceMoreAndGoalWaitsAfterThreeFailures() {
        val asked = AtomicInteger()
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                asked.incrementAndGet()
                val body = """{"choices":[{"message":{"content":"Sorry, dat weet ik niet."}}]}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val c = Harness.course("Bio", "Cellen"); val t = topicIds(c)[0]
            val g = Harness.goal(t, "Celkern")
            // Celwand is set to nodig without a source, so Celkern is the goal sent to the model.
            Store.write(SetTopicGoalsBlock(t, listOf(goalJson(g), Store.newGoal("Celwand", "", "", "nodig", ""))))
            ok("PUT", "/api/llm", JSONObject().put("baseUrl", "http://127.0.0.1:${bare.address.port}/v1"))
            // Each refill asks twice, one try and one retry, and adds a failure: 2, 4 and 6
            // requests with genFails 1, 2 and 3. At three failures the goal waits, so the fourth
            // refill asks nothing and the count stays at 6.
            Generator.refill(); Harness.idle()
            assertEquals(2, asked.get())
            assertTrue(status().getString("error").startsWith("Bij 1 leerdoel(en) gaf het model geen bruikbare vragen"))
            repeat(3) { Generator.refill(); Harness.idle() }
            assertEquals(6, asked.get())
            assertEquals(3, goalJson(g).getInt("genFails"))
            // A course refill tries the waiting goal again: two more requests make 8, and genFails
            // ends at 1 after this new failure.
            ok("POST", "/api/courses/$c/refill"); Harness.idle()
            assertEquals(8, asked.get())
            assertEquals(1, goalJson(g).getInt("genFails"))
        } finally { bare.stop(0) }
    }

    /**
     * Topic texts of several sentences each, long enough to make questions from; the SHORT texts
     * serve as topic intros in the source-lookup tests.
     */
    companion object {
        const val KERN = "De celkern bevat het erfelijk materiaal van de cel in de vorm van DNA. Rond de celkern ligt een dubbel kernmembraan met kleine poriën. Door de kernporiën gaan boodschapper-RNA en eiwitten naar binnen en naar buiten. In de celkern ligt ook het kernlichaampje waar ribosomen worden gemaakt. Tijdens de celdeling wordt het DNA verdeeld over twee dochtercellen. Rode bloedcellen van zoogdieren hebben als volwassen cel geen celkern meer."
        const val WAND = "Plantencellen hebben een stevige celwand buiten het celmembraan. De celwand bestaat vooral uit cellulose, een lange keten van glucose. Dankzij de celwand kan een plantencel veel water opnemen zonder te barsten. Schimmels hebben ook een celwand, maar die bestaat uit chitine. Dierlijke cellen hebben helemaal geen celwand en zijn daardoor soepeler. Houtvaten danken hun stevigheid aan een verdikte celwand met lignine."
        const val FOTO = "Bij fotosynthese maken planten glucose uit koolstofdioxide en water. De energie voor fotosynthese komt uit zonlicht dat door bladgroen wordt opgevangen. Het bladgroen zit in de bladgroenkorrels van de cellen in het blad. Als bijproduct van fotosynthese komt zuurstof vrij in de lucht. Een grafiek van de fotosynthese tegen de lichtsterkte stijgt eerst en vlakt daarna af. Planten gebruiken de gemaakte glucose voor groei en als brandstof."
        const val WORTEL = "Wortels houden een plant stevig vast in de bodem. Via de wortelharen neemt een plant water en mineralen op uit de grond. Wortelharen vergroten het oppervlak van de wortel enorm. Sommige planten slaan voedsel op in hun wortels, zoals de peen en de biet. Het water gaat vanuit de wortels via de houtvaten omhoog naar de bladeren. Zonder zuurstof in de bodem gaan wortels na een tijd dood. Een penwortel groeit recht en diep de grond in."
        const val ZWAARTE = "Zwaartekracht is de kracht waarmee massa's elkaar aantrekken. Op aarde trekt de zwaartekracht elk voorwerp naar het midden van de planeet. Hoe groter de massa van een voorwerp, hoe groter de zwaartekracht die erop werkt. Op de maan is de zwaartekracht ongeveer zes keer zo klein als op aarde. Isaac Newton beschreef de zwaartekracht als eerste met een formule."
        const val SHORT_FOTO = "Planten maken met fotosynthese hun eigen voedsel. Daarvoor hebben ze licht, water en koolstofdioxide nodig."
        const val SHORT_ZWAARTE = "Alles op aarde valt naar beneden door de zwaartekracht. Dit onderwerp gaat over vallen en gewicht."
    }
}
