/*
 * Checks a fresh start: GET /api/state answers 200 with the default settings, local mode and three
 * questions per quiz, and app_name resolves to LockedIn.
 */
package dev.ralvilin.lockedin

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsWithDefaultSettingsAndLinkedResources() {
        val app = Harness.start()
        val (code, state) = Harness.call("GET", "/api/state")
        assertEquals(200, code)
        assertEquals("local", state.getJSONObject("settings").getString("mode"))
        assertEquals(3, state.getJSONObject("settings").getInt("perQuiz"))
        assertEquals("LockedIn", app.getString(R.string.app_name))
    }
}
