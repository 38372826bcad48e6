/*
 * Last quiz key: a fresh random int per call breaks remaining rank/due ties.
 */
package dev.ralvilin.lockedin

import kotlin.random.Random
import org.json.JSONObject

internal object PickQuizRandom : Function1<JSONObject, Comparable<*>> {
    override fun invoke(it: JSONObject): Comparable<*> = Random.nextInt()
}
