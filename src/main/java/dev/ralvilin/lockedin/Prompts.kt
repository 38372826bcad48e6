/*
 * Builds the text prompts the app sends to a language model, each returned as one String made with
 * buildString. The Dutch prompts extract learning goals from a plan, check whether a text fits a
 * goal, write per-goal multiple-choice, true/false and drawing questions, and grade a finger
 * drawing. The English prompts write a mixed question bank, grade typed text, code or a
 * photographed solution, and re-explain a missed question. The per-goal builders share context()
 * for their header and source() for the trailing source block, so source() must come last. Every
 * prompt asks for JSON of a fixed shape whose keys are Dutch words such as goed, fout and uitleg,
 * even in the English prompts.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

/**
 * Holds no state of its own; the only outside input any builder reads is the qLang value from
 * Store.settings(), in langRule and bank.
 */
object Prompts {

    /**
     * The plan section goes in unchanged between the markers, and the model may return at most 6
     * goals or an empty list. The reply keys are titel and uitleg, while the goal objects read by
     * relevant, context and bank use title and desc.
     */
    fun goals(section: String): String = buildString {
        append("Je zet een leerplan om in leerdoelen.\n")
        append("Hieronder staat een deel van een plan. Haal er de concrete leerdoelen uit (maximaal 6).\n")
        append("Een leerdoel is iets wat de leerling moet weten of kunnen. Sla planning, datums en organisatie over.\n\n")
        append("Geef per leerdoel:\n")
        append("- \"titel\": korte naam, maximaal 8 woorden\n")
        append("- \"uitleg\": één zin over wat de leerling moet weten of kunnen\n")
        // stof asks whether this section alone holds enough facts for questions; zoekterm asks for
        // a Wikipedia search term.
        append("- \"stof\": true als dit plan-deel zelf genoeg uitleg of feiten bevat om er toetsvragen over te maken, anders false\n")
        append("- \"zoekterm\": korte zoekterm om dit onderwerp op Wikipedia te vinden\n\n")
        append("Schrijf in de taal van het plan. Antwoord alleen met JSON in precies deze vorm:\n")
        append("{\"leerdoelen\":[{\"titel\":\"...\",\"uitleg\":\"...\",\"stof\":true,\"zoekterm\":\"...\"}]}\n")
        append("Staan er geen leerdoelen in? Antwoord dan: {\"leerdoelen\":[]}\n\n")
        // The markers separate the pasted plan text from the instructions above it.
        append("=== PLAN-DEEL ===\n")
        append(section)
        append("\n=== EINDE ===\n")
    }

    fun relevant(goal: JSONObject, text: String): String = buildString {
        // optString returns an empty string for a missing key, so a goal without desc yields
        // "Leerdoel: X - " rather than failing.
        append("Leerdoel: ${goal.optString("title")} - ${goal.optString("desc")}\n\n")
        append("Gaat onderstaande tekst over dit leerdoel, zodat je er toetsvragen bij kunt maken?\n")
        // The reply is a single boolean under past, nothing else.
        append("Antwoord alleen met JSON: {\"past\":true} of {\"past\":false}\n\n")
        append("=== TEKST ===\n")
        append(text)
        append("\n=== EINDE ===\n")
    }

    private fun langRule(source: String): String {
        // Priority is qLang setting, then source language, then goal language. For example, qLang
        // "  Duits " is trimmed and gives "in het Duits"; a blank qLang with a non-blank source
        // gives the BRONTEKST rule; both blank give the goal-language rule.
        val l = Store.settings().optString("qLang").trim()
        return when {
            l.isNotEmpty() -> "- schrijf vraag, antwoorden en uitleg in het $l"
            source.isNotBlank() -> "- schrijf vraag, antwoorden en uitleg in dezelfde taal als de BRONTEKST, ook als deze opdracht in het Nederlands is"
            else -> "- schrijf in de taal van het leerdoel"
        }
    }

    /**
     * Only 1 and 2 have their own text; 3, and also 0, negatives and anything above 3, get the
     * level-3 application text.
     */
    private fun levelText(level: Int): String = when (level) {
        1 -> "Niveau 1 (kennen): vraag naar begrippen, definities en feiten."
        2 -> "Niveau 2 (begrijpen): vraag naar verbanden, het waarom, en verschillen tussen begrippen."
        else -> "Niveau 3 (toepassen): geef een korte situatie of voorbeeld en laat de leerling de kennis toepassen. Maak de foute antwoorden lastig te onderscheiden van het goede."
    }

    /**
     * Writes the common header in a fixed order: role, goal, level, source rule, hard questions,
     * existing questions, then a blank line. The source rule says the text is "onderaan", so
     * callers append source() after their own rules.
     */
    private fun context(sb: StringBuilder, goal: JSONObject, level: Int,
                        source: String, existing: List<String>, hard: List<String>) {
        sb.append("Je maakt korte quizvragen voor een leer-app op een telefoon.\n")
        sb.append("Leerdoel: ${goal.optString("title")} - ${goal.optString("desc")}\n")
        sb.append(levelText(level)).append("\n\n")
        // Uses the same blank test as source(), so a whitespace-only source counts as no source in
        // both places and the prompt never mentions a text it does not include.
        if (source.isNotBlank()) {
            sb.append("Gebruik alleen feiten uit de BRONTEKST onderaan. Verzin niets erbij.\n")
            sb.append("De brontekst kan ook over andere onderwerpen gaan. Maak alleen vragen over dit leerdoel.\n")
        } else {
            sb.append("Er is geen brontekst. Gebruik alleen algemeen bekende, zekere feiten. Twijfel je? Maak dan een eenvoudigere vraag.\n")
        }
        // Only multipleChoice passes hard questions; trueFalse and drawing pass an empty list, so
        // this block appears only in multiple-choice prompts.
        if (hard.isNotEmpty()) {
            sb.append("\nDe leerling had moeite met deze vragen. Maak minstens één nieuwe vraag die hetzelfde begrip op een andere manier toetst:\n")
            for (q in hard) sb.append("- ").append(q).append("\n")
        }
        if (existing.isNotEmpty()) {
            sb.append("\nDeze vragen bestaan al. Toets in elke nieuwe vraag een ander feit of begrip;\n")
            sb.append("dezelfde vraag in andere woorden telt niet als nieuw.\n")
            // Only the last 30 entries of existing are listed, which keeps the prompt bounded
            // however large the list grows; bank uses 60 instead.
            for (q in existing.takeLast(30)) sb.append("- ").append(q).append("\n")
        }
        sb.append("\n")
    }

    /**
     * Does nothing for a blank source, so the prompt then ends right after the JSON template.
     */
    private fun source(sb: StringBuilder, source: String) {
        if (source.isBlank()) return
        sb.append("\n=== BRONTEKST ===\n")
        sb.append(source)
        sb.append("\n=== EINDE ===\n")
    }

    fun multipleChoice(goal: JSONObject, level: Int, source: String,
                       existing: List<String>, hard: List<String>, n: Int): String = buildString {
        context(this, goal, level, source, existing, hard)
        // n is written into the text as-is; no range check is made here.
        append("Maak $n meerkeuzevragen. Regels:\n")
        append("- de vraag is maximaal 140 tekens, elk antwoord maximaal 60 tekens\n")
        append("- \"goed\" is het ene goede antwoord\n")
        // Exactly three wrong answers plus goed gives four options per question.
        append("- \"fout\" bevat precies drie antwoorden die geloofwaardig klinken maar echt fout zijn\n")
        append("- \"uitleg\" is één zin die uitlegt waarom het goede antwoord klopt\n")
        append("- \"les\" is een mini-les van 3 tot 5 zinnen voor wie de vraag fout had: leg het idee erachter rustig uit en loop stap voor stap naar het antwoord\n")
        // Language rule comes last among the rules, just before the JSON template.
        append(langRule(source)).append("\n\n")
        append("Antwoord alleen met JSON in precies deze vorm:\n")
        append("{\"vragen\":[{\"vraag\":\"...\",\"goed\":\"...\",\"fout\":[\"...\",\"...\",\"...\"],\"uitleg\":\"...\",\"les\":\"...\"}]}\n")
        // Source goes last so the instructions come before the possibly long text.
        source(this, source)
    }

    fun trueFalse(goal: JSONObject, level: Int, source: String,
                  existing: List<String>, n: Int): String = buildString {
        context(this, goal, level, source, existing, emptyList())
        append("Maak $n stellingen die waar of niet waar zijn. Regels:\n")
        append("- de stelling is maximaal 140 tekens en duidelijk waar of duidelijk niet waar\n")
        // Asks for roughly half true and half false statements.
        append("- wissel af: ongeveer de helft waar, de helft niet waar\n")
        append("- \"uitleg\" is één zin die uitlegt waarom\n")
        append(langRule(source)).append("\n\n")
        append("Antwoord alleen met JSON in precies deze vorm:\n")
        append("{\"stellingen\":[{\"stelling\":\"...\",\"waar\":true,\"uitleg\":\"...\"}]}\n")
        source(this, source)
    }

    /**
     * Takes no count: the model decides on one or two tasks, or an empty list when drawing does
     * not fit the goal.
     */
    fun drawing(goal: JSONObject, level: Int, source: String, existing: List<String>): String = buildString {
        context(this, goal, level, source, existing, emptyList())
        append("Sommige dingen laat een leerling het best zien door met de vinger op het scherm te tekenen of te schrijven:\n")
        append("een grafiek schetsen, een schema of figuur tekenen, een formule of korte berekening opschrijven.\n")
        append("Past zo'n opdracht goed bij dit leerdoel? Maak er dan één of twee.\n")
        append("Past het niet (bijvoorbeeld bij losse feiten, jaartallen of woordjes)? Geef dan een lege lijst.\n\n")
        append("Regels:\n")
        append("- \"opdracht\": wat de leerling moet tekenen of opschrijven, maximaal 160 tekens, in één minuut te doen\n")
        // The antwoord field describes what a good answer must show, the same kind of text grade
        // takes as its reference.
        append("- \"antwoord\": beschrijf in maximaal 3 zinnen wat er in een goed antwoord te zien moet zijn; daarmee wordt nagekeken\n")
        append(langRule(source)).append("\n\n")
        append("Antwoord alleen met JSON in precies deze vorm:\n")
        append("{\"tekenvragen\":[{\"opdracht\":\"...\",\"antwoord\":\"...\"}]}\n")
        append("Past tekenen niet? Antwoord dan: {\"tekenvragen\":[]}\n")
        source(this, source)
    }

    /** What a given difficulty demands. */
    private fun bandText(d: Int): String = when (d) {
        // Difficulty bands: 1–2, 3, 4–5, 6 and 7–8 each have a text; 9, 10 and any value outside
        // 1–10, including 0 or negatives, fall to the exam-level else branch.
        1, 2 -> "Recall: a definition, a fact or the name of a concept. One step."
        3 -> "Recall with small variation: recognise the concept in a slightly different wording or a simple example."
        4, 5 -> "Understand: explain why, compare two concepts, or interpret a given result. No long calculations."
        6 -> "Understand and apply: a short standard calculation or a straightforward use of a rule in a concrete case."
        7, 8 -> "Apply: a new, concrete situation (with numbers where the topic allows) that needs two reasoning steps."
        else -> "Apply and analyse: a multi-step problem in an unfamiliar situation, or spotting the error in a given reasoning. Exam level."
    }

    /** The question-type mix per difficulty — more open answers as it gets harder. */
    private fun mix(d: Int, n: Int): String {
        // Weights in tenths for mc, tf, open and photo; the mc weight is discarded because mc
        // takes whatever is left after rounding the others.
        val (_, tf, open, photo) = when {
            d <= 3 -> listOf(5, 3, 2, 0)
            d <= 6 -> listOf(5, 1, 3, 1)
            else -> listOf(4, 0, 4, 2)
        }
        // Rounds x·n/10 with Math.round, which rounds .5 up. For d = 5 and n = 8: open 2.4 → 2,
        // photo 0.8 → 1, tf 0.8 → 1, so mc = 8 − 4 = 4.
        fun k(x: Int) = Math.round(x * n / 10.0).toInt()
        val ko = k(open)
        val kp = k(photo)
        val kt = k(tf)
        // mc never drops below 1, so the counts can add up to more than n. With n = 0 every
        // rounded count is 0 and mc becomes 1, while bank still asks for exactly 0 questions.
        val kmRest = (n - ko - kp - kt).coerceAtLeast(1) // rounding slack goes to multiple choice
        // The photo condition is added only when at least one photo question is counted. The code
        // instruction is always added and turns half of the open count into code questions, so
        // code has no count of its own.
        return "$kmRest \"mc\", $kt \"tf\", $ko \"open\" and $kp \"photo\"" +
            (if (kp > 0) " (only make \"photo\" questions if the topic involves calculating, deriving or writing out a solution; otherwise make them \"open\")" else "") +
            ". If the topic is about programming or data analysis, make half of the \"open\" questions \"code\" questions instead"
    }

    /**
     * Many questions at once: goals and their descriptions, the covered source text,
     * the target difficulty; the model invents the questions itself. Questions already
     * in the bank are passed along so it does not repeat them.
     */
    fun bank(topic: String, goals: List<JSONObject>, d: Int,
             source: String, existing: List<String>, n: Int): String = buildString {
        // Unlike the per-goal prompts, bank is in English and covers all goals of a topic in one
        // request.
        append("You write exam-quality practice questions for a study app on a phone.\n")
        append("Topic: $topic\n")
        append("Learning goals:\n")
        // Goals are numbered from 1, so a reply's leerdoel value k refers to goals[k − 1].
        goals.forEachIndexed { i, g -> append("${i + 1}. ${g.optString("title")}: ${g.optString("desc")}\n") }
        // d is printed as given, even outside 1–10, while bandText and mix pick a band from it.
        append("\nDifficulty $d of 10 (1 = recall a fact, 5 = explain or compare, 10 = multi-step application in a new situation).\n")
        append("At this difficulty: ${bandText(d)}\n\n")
        if (source.isNotBlank()) {
            append("Use only facts and methods from the SOURCE below. New numbers and situations are fine when the method is in the source.\n")
            append("Do not copy the worked examples of the source literally; vary numbers and context.\n")
        } else {
            append("There is no source text. Use only well-established textbook knowledge you are certain of.\n")
        }
        append("Check every calculation twice. The correct answer must be unambiguous and the question answerable without the source.\n")
        append("Spread the questions over the learning goals.\n\n")
        // mix supplies the per-type counts, which add up to n except in the small-n cases noted in
        // mix.
        append("Make exactly $n questions: ${mix(d, n)}.\n")
        append("- mc: question max 220 characters; \"goed\" = the one correct option; \"fout\" = three plausible but wrong options (typical mistakes),\n")
        append("  all options similar in length and form, max 90 characters, showing only the answer (no working that gives it away)\n")
        append("- tf: a statement that is clearly true or clearly false; \"goed\" = true or false (boolean)\n")
        append("- open: answerable in one or two sentences or one number; \"goed\" = model answer; \"punten\" = 2 to 4 key points a correct answer must contain\n")
        append("- photo: a calculation or derivation the student writes out on paper (3 to 6 lines); \"goed\" = the full worked solution; \"punten\" = the steps that must be visible\n")
        append("- code: the student types a short piece of code (max about 12 lines) on a phone; state the language and the exact task;\n")
        append("  \"goed\" = a correct model solution as code; \"punten\" = 2 to 4 things the code must do\n")
        append("- \"leerdoel\" = number of the learning goal; \"uitleg\" = one sentence explaining why the answer is right\n")
        append("- \"les\" = a mini lesson of 3 to 6 sentences, shown when the student answers wrongly or does not know: explain the underlying idea\n")
        append("  from scratch and walk step by step to the answer, as a patient tutor would. It must stand on its own and add more than \"uitleg\"\n")
        // Reads the same qLang setting as langRule but writes its own English rule, falling back
        // to the source language, then the goal language.
        val l = Store.settings().optString("qLang").trim()
        append(if (l.isNotEmpty()) "- write everything in $l" else "- write in the language of the SOURCE (or of the learning goals if there is no source)")
        append("\n")
        if (existing.isNotEmpty()) {
            append("\nThese questions already exist for this topic. Each new question must test something different; a rephrasing does not count:\n")
            // Keeps the last 60 existing questions and cuts each to 120 characters to limit prompt
            // size.
            for (q in existing.takeLast(60)) append("- ").append(q.take(120)).append("\n")
        }
        append("\nAnswer only with JSON:\n")
        // The template shows the mc shape; punten is an empty list there and is filled only for
        // open, photo and code.
        append("""{"vragen":[{"type":"mc","leerdoel":1,"vraag":"...","goed":"...","fout":["...","...","..."],"punten":[],"uitleg":"...","les":"..."}]}""")
        append("\n")
        source(this, source)
    }

    /** Judges a typed free-response answer against the model answer. */
    fun gradeText(question: String, model: String, points: List<String>, answer: String): String = buildString {
        append("You grade a short answer a student typed on a phone.\n\n")
        append("Question: $question\n")
        append("Model answer: $model\n")
        // Points are joined with "; ", so ["unit", "sign"] becomes "unit; sign"; with no points
        // the line is left out.
        if (points.isNotEmpty()) append("A correct answer must contain: ${points.joinToString("; ")}\n")
        // The student answer is inserted unchanged between the instructions.
        append("\nStudent answer: $answer\n\n")
        append("Judge the content, not spelling, grammar or wording. Equivalent formulations and correctly rounded numbers are fine.\n")
        append("The answer is correct if it contains the essential points and nothing that is clearly wrong.\n")
        append("\"feedback\" is one or two short sentences for the student, in the language of the question: what was right, and what was missing or wrong.\n")
        append("Answer only with JSON: {\"goed\":true,\"feedback\":\"...\"} or {\"goed\":false,\"feedback\":\"...\"}\n")
    }

    /** Judges code the student typed, without running it. */
    fun gradeCode(question: String, model: String, points: List<String>, answer: String): String = buildString {
        append("You grade a short piece of code a student typed on a phone, without running it.\n\n")
        append("Task: $question\n")
        append("Model solution:\n$model\n")
        // Same points handling as gradeText, phrased as what the code must do.
        if (points.isNotEmpty()) append("The code must: ${points.joinToString("; ")}\n")
        append("\nStudent code:\n$answer\n\n")
        // The model is told to trace the code mentally, not run it, on a simple input and one edge
        // case.
        append("Trace the student's code mentally on a simple input and on one edge case. A different approach is fine if it produces the right result.\n")
        append("Be lenient about style, naming, indentation width and obvious typos a phone keyboard causes (such as curly quotes);\n")
        append("be strict about logic errors, wrong results and code that would not run for another reason.\n")
        append("\"feedback\" is one or two short sentences for the student, in the language of the task: what works, and the first thing that is wrong.\n")
        append("Answer only with JSON: {\"goed\":true,\"feedback\":\"...\"} or {\"goed\":false,\"feedback\":\"...\"}\n")
    }

    /** A differently-worded explanation for a question the student did not get. */
    fun explain(q: JSONObject, goal: JSONObject?, given: String, source: String): String = buildString {
        append("A student got a practice question wrong and did not understand the standard explanation. Explain it in a different way.\n\n")
        // goal may be null; the elvis operators then give empty strings, so the line reads
        // "Learning goal:  - ".
        append("Learning goal: ${goal?.optString("title") ?: ""} - ${goal?.optString("desc") ?: ""}\n")
        // Reads q, correct, lesson and expl from the stored question, not the Dutch keys the
        // generation prompts ask for.
        append("Question: ${q.optString("q")}\n")
        append("Correct answer: ${q.optString("correct")}\n")
        // A blank answer is worded as "did not know"; otherwise at most the first 1500 characters
        // are included.
        append(if (given.isBlank()) "The student said they did not know the answer." else "The student answered: ${given.take(1500)}")
        append("\n")
        // Shows lesson if present, else expl, else "(none)", so the model knows which explanation
        // to avoid repeating.
        append("The explanation they already saw: ${q.optString("lesson").ifBlank { q.optString("expl").ifBlank { "(none)" } }}\n\n")
        append("Write a new explanation of 4 to 8 sentences:\n")
        append("- if the student gave an answer, start by naming the likely misconception behind it, without judging\n")
        append("- then build the idea up from something familiar, with a different example or analogy than the one they already saw\n")
        append("- end with the reasoning that leads to the correct answer\n")
        append("Use plain text, no markdown headings. Write in the language of the question.\n")
        append("Answer only with JSON: {\"uitleg\":\"...\"}\n")
        // Source text, if any, goes last as in the question prompts.
        source(this, source)
    }

    /** Checks a photographed worked solution against the model solution. */
    fun gradePhoto(question: String, model: String, points: List<String>): String = buildString {
        // No image is passed in; the string only refers to a photo that has to be sent together
        // with it.
        append("You grade a worked solution a student wrote on paper and photographed with a phone. The photo is attached.\n\n")
        append("Task: $question\n")
        append("Model solution: $model\n")
        // The listed steps are joined with "; " and left out entirely when there are none.
        if (points.isNotEmpty()) append("Steps that must be visible: ${points.joinToString("; ")}\n")
        append("\nRead the handwriting carefully. Be lenient about neatness and notation, strict about the method and the result.\n")
        // An unreadable photo or one without a solution is to be graded as not correct.
        append("A different but correct method is fine. If the photo is unreadable or does not show a solution, the answer is not correct.\n")
        append("\"feedback\" is one or two short sentences for the student, in the language of the task: which step was right or where it went wrong.\n")
        append("Answer only with JSON: {\"goed\":true,\"feedback\":\"...\"} or {\"goed\":false,\"feedback\":\"...\"}\n")
    }

    /** Checks a drawing or written answer against what a good answer shows. */
    fun grade(question: String, reference: String): String = buildString {
        // Dutch grading prompt for finger drawings; the reference is the antwoord text a drawing
        // task was made with.
        append("Je kijkt een antwoord na dat een leerling met de vinger op een telefoon heeft getekend of geschreven.\n")
        // Describes the image as dark lines on light grid paper so the model can tell ink from
        // background.
        append("Het antwoord staat in de afbeelding: donkere lijnen op licht ruitjespapier.\n\n")
        append("Opdracht: $question\n")
        append("Een goed antwoord laat dit zien: $reference\n\n")
        append("Wees mild over slordige lijnen en handschrift, maar streng op de inhoud.\n")
        // An empty or unreadable image counts as wrong, so a blank submission cannot pass.
        append("Is de afbeelding leeg of onleesbaar, dan is het antwoord niet goed.\n")
        append("\"feedback\" is één korte zin voor de leerling, in de taal van de opdracht.\n")
        // Same goed/feedback reply shape as the other graders, so the same JSON fields come back
        // whichever grader is used.
        append("Antwoord alleen met JSON: {\"goed\":true,\"feedback\":\"...\"} of {\"goed\":false,\"feedback\":\"...\"}\n")
    }
}
