package dev.ralvilin.lockedin

import org.json.JSONObject

/** Hele vraag als losse [JSONObject]-kopie uit de bank, of null als de id onbekend is. */
internal class QuestionCopy(private val id: String) : Function1<JSONObject, JSONObject?> {
    /**
     * Round-tripping through toString gives a deep copy, so edits never reach the bank.
     */
    override fun invoke(ignored: JSONObject): JSONObject? = Store.bankIndex[id]?.let { JSONObject(it.toString()) }
}
