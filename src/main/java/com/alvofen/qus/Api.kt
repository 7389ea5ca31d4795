/*
 * Talks JSON over HttpURLConnection to a server whose base URL comes from Store, sending
 * Store.deviceId with every request. register and fetchPolls go through the get and post helpers,
 * which return the body text on a 2xx status and null otherwise, and runCatching turns any
 * exception into false or null. vote opens its own connection so it can map status codes to
 * VoteResult, and flushPending replays Store's queued votes through vote. Every call blocks, so
 * callers must stay off the main thread.
 */
package com.alvofen.qus

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Minimal HTTP client to the server. */
object Api {
    private const val TAG = "QusApi"
    private const val TIMEOUT_MS = 15_000

    private fun base(ctx: Context) = Store.serverUrl(ctx).trimEnd('/')

    /** Tell the server this device's current FCM token. */
    fun register(ctx: Context, fcmToken: String): Boolean = runCatching {
        val body = JSONObject()
            .put("device_id", Store.deviceId(ctx))
            .put("fcm_token", fcmToken)
        post(ctx, "/register", body) != null
    }.onFailure { Log.w(TAG, "register failed: ${it.message}") }.getOrDefault(false)

    /** GET /polls -> polls, or null on failure/offline. */
    fun fetchPolls(ctx: Context): List<Poll>? = runCatching {
        // runCatching is inline, so this return null leaves fetchPolls directly: a non-2xx status
        // gives null just like an exception does.
        val raw = get(ctx, "/polls?device_id=${Store.deviceId(ctx)}") ?: return null
        // A body without a "polls" array throws a JSONException, which ends up as null.
        val arr = JSONObject(raw).getJSONArray("polls")
        (0 until arr.length()).map { parsePoll(arr.getJSONObject(it)) }
    }.onFailure { Log.w(TAG, "fetchPolls failed: ${it.message}") }.getOrNull()

    /** Cast a vote immediately over the network. */
    fun vote(ctx: Context, pollId: String, optionIndex: Int): VoteResult {
        val body = JSONObject()
            .put("device_id", Store.deviceId(ctx))
            .put("poll_id", pollId)
            .put("option_index", optionIndex)
        return try {
            val conn = open(ctx, "/vote", "POST")
            // The inner finally disconnects even when the write throws; that exception then
            // reaches the outer catch and becomes Failed.
            val code = try {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                conn.responseCode
            } finally { conn.disconnect() }
            when {
                code in 200..299 -> VoteResult.Ok
                // The server signals an existing vote with 409 and a closed poll with 403; any
                // other non-2xx status, such as 500, becomes Failed("HTTP 500").
                code == HttpURLConnection.HTTP_CONFLICT -> VoteResult.AlreadyVoted
                code == HttpURLConnection.HTTP_FORBIDDEN -> VoteResult.Closed
                else -> VoteResult.Failed("HTTP $code")
            }
        } catch (e: Exception) {
            Log.w(TAG, "vote failed: ${e.message}")
            VoteResult.Failed(e.message ?: "network error")
        }
    }

    /** Send all queued offline votes; returns how many committed. */
    fun flushPending(ctx: Context): Int {
        var sent = 0
        for ((pollId, idx) in Store.pending(ctx)) {
            when (vote(ctx, pollId, idx)) {
                is VoteResult.Ok, is VoteResult.AlreadyVoted -> {
                    // AlreadyVoted is counted as committed because the server already holds a vote
                    // for this poll, so keeping it queued would only retry forever.
                    Store.dropPending(ctx, pollId); sent++
                }
                is VoteResult.Closed -> {
                    // Poll closed before it could be sent — drop it.
                    Store.dropPending(ctx, pollId); Store.clearAnswer(ctx, pollId)
                }
                is VoteResult.Failed -> { /* stay queued, try later */ }
            }
        }
        return sent
    }

    // ---------- helpers ----------

    private fun parsePoll(o: JSONObject): Poll {
        val options = o.getJSONArray("options").toStringList()
        // Only a missing array is padded: with three options and no "counts", this gives [0, 0,
        // 0]. A present array keeps its own length.
        val counts = o.optJSONArray("counts").toIntList(options.size)
        return Poll(
            id = o.getString("id"),
            question = o.getString("question"),
            options = options,
            counts = counts,
            total = o.optInt("total", counts.sum()),
            myAnswer = if (o.isNull("my_answer")) null else o.getInt("my_answer"),
            createdAt = o.optLong("created_at", 0L),
            closed = o.optBoolean("closed", false),
        )
    }

    private fun get(ctx: Context, path: String): String? {
        val conn = open(ctx, path, "GET")
        return try {
            // Returning from inside try still runs the finally block, so the connection is closed
            // on error statuses too.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    private fun post(ctx: Context, path: String, body: JSONObject): String? {
        val conn = open(ctx, path, "POST")
        return try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    private fun open(ctx: Context, path: String, method: String): HttpURLConnection =
        (URL("${base(ctx)}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json")
            // Without doOutput, the outputStream that post and vote write to is not available.
            if (method == "POST") doOutput = true
        }

    private fun JSONArray.toStringList(): List<String> =
        (0 until length()).map { getString(it) }

    /** Missing array -> [size] zeros. */
    private fun JSONArray?.toIntList(size: Int): List<Int> =
        if (this == null) List(size) { 0 }
        else (0 until length()).map { getInt(it) }
}
