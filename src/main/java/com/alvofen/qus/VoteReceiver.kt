package com.alvofen.qus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.concurrent.thread

/**
 * Handles the vote and "later" actions tapped in a poll notification.
 */
class VoteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a poll id neither action can be handled, so the broadcast is dropped.
        val pollId = intent.getStringExtra(EXTRA_POLL_ID) ?: return

        if (intent.action == ACTION_LATER) {
            // Later only hides the notification; no answer is recorded.
            Notifier.dismiss(context.applicationContext, pollId)
            return
        }
        if (intent.action != ACTION_VOTE) return

        val optionIndex = intent.getIntExtra(EXTRA_OPTION_INDEX, -1)
        // A missing option extra reads as -1, so the tap is dropped.
        if (optionIndex < 0) return

        val app = context.applicationContext

        // Dismiss immediately, before the vote goes out.
        Notifier.dismiss(app, pollId)

        // A repeated tap on an already answered poll is ignored.
        if (!Store.recordAnswer(app, pollId, optionIndex)) {
            Log.i(TAG, "duplicate tap on $pollId, ignored")
            return
        }

        // goAsync() keeps the broadcast alive while the vote is sent
        // on a background thread.
        val pending = goAsync()
        thread {
            // Runs on every path so the async broadcast is always released.
            try { send(app, pollId, optionIndex) } finally { pending.finish() }
        }
    }

    companion object {
        private const val TAG = "QusVote"
        const val ACTION_VOTE = "com.alvofen.qus.ACTION_VOTE"
        const val ACTION_LATER = "com.alvofen.qus.ACTION_LATER"
        const val EXTRA_POLL_ID = "poll_id"
        const val EXTRA_OPTION_INDEX = "option_index"

        /** Sends a recorded answer, blocking; the polls screen votes through it too. */
        fun send(app: Context, pollId: String, optionIndex: Int) {
            try {
                // AlreadyVoted counts as success, so the recorded answer stays.
                when (val result = Api.vote(app, pollId, optionIndex)) {
                    is VoteResult.Ok,
                    is VoteResult.AlreadyVoted ->
                        Log.i(TAG, "vote on $pollId -> option $optionIndex accepted")
                    is VoteResult.Closed -> {
                        Log.i(TAG, "poll $pollId was closed; answer discarded")
                        // The server refused the vote, so the local answer is removed.
                        Store.clearAnswer(app, pollId)
                    }
                    is VoteResult.Failed -> {
                        Log.w(TAG, "vote on $pollId deferred: ${result.reason}")
                        // The answer stays recorded and is queued for a later send.
                        Store.queuePending(app, pollId, optionIndex)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "vote crashed", e)
                Store.queuePending(app, pollId, optionIndex)
            }
        }
    }
}
