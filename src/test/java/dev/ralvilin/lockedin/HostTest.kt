/*
 * Drives the app through its Android hosts under Robolectric: MainActivity's WebView and its
 * LockedIn bridge, the GateService overlay reacting to unlock and screen-off broadcasts, and
 * bridge calls that open system screens or store device settings. Every test starts from a fresh
 * install through Harness.start.
 */
package dev.ralvilin.lockedin

import android.content.Intent
import android.provider.Settings
import dev.ralvilin.lockedin.Harness.broadcast
import dev.ralvilin.lockedin.Harness.overlay
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app in its host: MainActivity's page, the gate overlay, the device bridge calls. */
@RunWith(RobolectricTestRunner::class)
class HostTest {
    private lateinit var app: App

    @Before fun start() { app = Harness.start() }

    @Test fun mainActivityLoadsIndexAndAnswersThroughTheBridge() {
        val web = Harness.web(Harness.activity())
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        val (code, body) = Harness.page(web, "GET", "/api/state")
        assertEquals(200, code)
        assertEquals("local", JSONObject(body).getJSONObject("settings").getString("mode"))
    }

    @Test fun gateShowsAfterUnlockAndHonoursDoneCooldownPauseAndEscape() {
        val gate = Harness.gate()
        // Unlock, then 700 ms of looper time; the next settle of 200 ms brings the total to 900,
        // past the delay, so the overlay appears.
        broadcast(Intent.ACTION_USER_PRESENT, 700)
        assertNull(overlay(gate))                           // delayMs 800 has not passed
        Harness.settle(200)
        val shown = overlay(gate)!!
        assertEquals("file:///android_asset/quiz.html?overlay=1", shadowOf(shown).lastLoadedUrl)
        // done closes the overlay and records completion, so the gate is no longer due and the
        // next unlock falls inside the cooldown.
        Harness.bridge(shown).done()
        Harness.settle()
        assertNull(overlay(gate))
        assertFalse(Store.gateDue(System.currentTimeMillis()))
        broadcast(Intent.ACTION_USER_PRESENT, 3000)
        assertNull(overlay(gate))                           // cooldown

        // MarkDone(0) is written so the cooldown started by done above no longer holds back the
        // next unlock; what blocks it below is the pause.
        Store.write(MarkDone(0))
        Harness.bridge(Harness.web(Harness.activity())).pause(30)
        broadcast(Intent.ACTION_USER_PRESENT, 3000)
        assertNull(overlay(gate))                           // paused
        Harness.bridge(Harness.web(Harness.activity())).pause(0)
        broadcast(Intent.ACTION_USER_PRESENT, 3000)
        // Escape closes the overlay and sets pauseUntil about ten minutes ahead, checked below
        // within a one-minute window.
        Harness.bridge(overlay(gate)!!).escape()
        Harness.settle()
        assertNull(overlay(gate))
        val pausedFor = Store.read { it.getJSONObject("runtime").getLong("pauseUntil") } - System.currentTimeMillis()
        assertTrue(pausedFor in 9 * 60_000L..10 * 60_000L)

        // pause(0) lifts the escape pause, so this unlock shows the gate again; screen-off then
        // removes it without any delay.
        Harness.bridge(Harness.web(Harness.activity())).pause(0)
        broadcast(Intent.ACTION_USER_PRESENT, 3000)
        assertNotNull(overlay(gate))
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertNull(overlay(gate))
    }

    /**
     * setDevice merges fields: the second call, with only a token, leaves the first call's values
     * in place, and device() reports loggedIn without returning the token itself.
     */
    @Test fun deviceSettingsComeBackWithoutTheToken() {
        val bridge = Harness.bridge(Harness.web(Harness.activity()))
        val set = JSONObject().put("enabled", false).put("cooldownMin", 15).put("delayMs", 1200).put("exercise", false)
            .put("openInGate", false).put("drawEnabled", true).put("mode", "local").put("serverUrl", "http://127.0.0.1:1")
        bridge.setDevice(set.toString())
        bridge.setDevice(JSONObject().put("token", "t0k").toString())
        val device = JSONObject(bridge.device())
        for (k in set.keys()) assertEquals(k, set.get(k), device.get(k))
        assertTrue(device.getBoolean("loggedIn"))
        assertFalse(device.toString().contains("t0k"))
    }

    @Test fun shareAndSettingsOpenTheirScreens() {
        val bridge = Harness.bridge(Harness.web(Harness.activity()))
        // share wraps a text-send intent in a chooser; the markdown arrives as EXTRA_TEXT of the
        // wrapped intent.
        bridge.share("Bio", "# Logboek")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("# Logboek", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        bridge.openAccessibility()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
