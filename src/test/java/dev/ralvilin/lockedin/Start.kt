package dev.ralvilin.lockedin

import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app in its host: `mvn -B test -Dtest=Start -Dcalls=FILE [-Dwiki=PORT]`. Starts App, MainActivity
 * and GateService in Robolectric, then plays the page's and the phone's part from FILE, one step a line
 * (api METHOD PATH [BODY], device, setDevice JSON, pause MINUTES, done, escape, unlock, wait), and prints
 * each answer. With -Dwiki, https URLs go to the Wikipedia stand-in on that port.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        System.getProperty("wiki")?.let { Harness.routeHttps(it.toInt()) }
        Harness.start()
        val web = Harness.web(Harness.activity())
        val gate = Harness.gate()
        println("> started: ${org.robolectric.Shadows.shadowOf(web).lastLoadedUrl}, gate service on")
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val (step, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // done and escape go to the overlay while it shows, else to the app's page.
            val bridge = Harness.bridge(Harness.overlay(gate) ?: web)
            val out = when (step) {
                "api" -> rest.split(' ', limit = 3).let { a ->
                    Harness.page(web, a[0], a[1], a.getOrElse(2) { "" }).let { (code, body) -> "$code $body" } }
                "device" -> bridge.device()
                "setDevice" -> { bridge.setDevice(rest); bridge.device() }
                "pause" -> { bridge.pause(rest.toInt()); bridge.device() }
                "done" -> { bridge.done(); Harness.settle(); overlayOf(gate) }
                "escape" -> { bridge.escape(); Harness.settle(); overlayOf(gate) }
                "unlock" -> { Harness.broadcast(Intent.ACTION_USER_PRESENT, 3000); overlayOf(gate) }
                "wait" -> { Harness.idle(); Store.read { it.getJSONObject("status").toString() } }
                else -> "onbekende stap"
            }
            println("> $line\n$out")
        }
        Harness.idle()
    }

    private fun overlayOf(gate: GateService) =
        Harness.overlay(gate)?.let { "overlay: ${org.robolectric.Shadows.shadowOf(it).lastLoadedUrl}" } ?: "overlay: geen"
}
