/*
 * Posts progress notifications for two milestones, a mastered topic and a passed final exam. Both
 * public calls build their Dutch texts and go through post, which makes sure the channel exists
 * and then notifies.
 */
package dev.ralvilin.lockedin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Meldingen bij mijlpalen: een beheerst onderwerp en een gehaalde eindtoets. */
object Notify {
    private const val CHANNEL = "voortgang"

    fun sectionMastered(ctx: Context, title: String) =
        post(ctx, "Onderwerp beheerst", "Je beheerst nu alle leerdoelen van \"$title\".")

    fun examPassed(ctx: Context, topic: String, score: Int) =
        post(ctx, "Eindtoets gehaald", "Je haalde $score% voor de eindtoets van \"$topic\".")

    private fun post(ctx: Context, title: String, text: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Voortgang", NotificationManager.IMPORTANCE_DEFAULT))
        // The id is the text's hash, so the same milestone message replaces its earlier
        // notification instead of adding a second one.
        nm.notify(text.hashCode(), Notification.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_app)
            .setContentTitle(title).setContentText(text).setAutoCancel(true).build())
    }
}
