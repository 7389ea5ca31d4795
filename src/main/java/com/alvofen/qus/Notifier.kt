/*
 * Shows a poll as a custom notification whose option buttons and "later" button each send a
 * broadcast to VoteReceiver with the poll id and an option index. Posting and cancelling both use
 * the poll id as tag and 0 as id, so a second post for the same poll replaces the first, and
 * dismiss removes it. On Android 8 and later, ensureChannel must have run before post, or the
 * notification is not shown.
 */
package com.alvofen.qus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

/** Poll notifications, one per poll id (the tag), on one channel. */
object Notifier {
    private const val CHANNEL_ID = "polls"

    private fun manager(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    fun ensureChannel(ctx: Context) = manager(ctx).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, ctx.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH)
            .apply { description = ctx.getString(R.string.channel_desc) })

    fun post(ctx: Context, pollId: String, question: String, options: List<String>) {
        val views = RemoteViews(ctx.packageName, R.layout.notification_poll)
        views.setTextViewText(R.id.tv_question, question)
        // Only four option slots exist. Slots past the last option are hidden, so three options
        // leave opt_3 gone, and a fifth option is never shown.
        listOf(R.id.opt_0, R.id.opt_1, R.id.opt_2, R.id.opt_3).forEachIndexed { i, id ->
            if (i < options.size) {
                views.setTextViewText(id, options[i])
                // All option buttons share ACTION_VOTE, so the distinct request code from action
                // keeps FLAG_UPDATE_CURRENT from giving every button the same extras.
                views.setOnClickPendingIntent(id, action(ctx, VoteReceiver.ACTION_VOTE, pollId, i))
            } else views.setViewVisibility(id, View.GONE)
        }
        if (options.size <= 2) views.setViewVisibility(R.id.row_1, View.GONE)
        // Later carries index -1 under its own action.
        views.setOnClickPendingIntent(R.id.opt_later, action(ctx, VoteReceiver.ACTION_LATER, pollId, -1))
        manager(ctx).notify(pollId, 0, Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_poll).setCustomContentView(views).build())
    }

    fun dismiss(ctx: Context, pollId: String) = manager(ctx).cancel(pollId, 0)

    /** The request code differs per poll and option. */
    private fun action(ctx: Context, action: String, pollId: String, optionIndex: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, 31 * pollId.hashCode() + optionIndex,
            Intent(ctx, VoteReceiver::class.java).setAction(action)
                .putExtra(VoteReceiver.EXTRA_POLL_ID, pollId).putExtra(VoteReceiver.EXTRA_OPTION_INDEX, optionIndex),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
