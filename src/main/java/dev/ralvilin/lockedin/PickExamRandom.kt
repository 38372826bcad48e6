package dev.ralvilin.lockedin

import kotlin.random.Random
import org.json.JSONObject

/** Random tiebreak als afstand tot de target en ongezien gelijk zijn. */
internal object PickExamRandom : Function1<JSONObject, Comparable<*>> {
    /**
     * A fresh value on each call breaks ties left by distance and seen status.
     */
    override fun invoke(it: JSONObject): Comparable<*> = Random.nextInt()
}
