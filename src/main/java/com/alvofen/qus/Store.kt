/*
 * Wraps the private "qus" SharedPreferences: server url, device id, and per-poll keys answer_<id>
 * and pending_<id>. Writes use apply, which updates the in-memory values at once and writes to
 * disk later.
 */
package com.alvofen.qus

import android.content.Context
import java.util.UUID

/** Settings and local state in SharedPreferences; answers and queued votes are kept per poll id. */
object Store {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("qus", Context.MODE_PRIVATE)
    private fun edit(ctx: Context) = prefs(ctx).edit()

    /**
     * A stored url wins over the build's default.
     */
    fun serverUrl(ctx: Context): String = prefs(ctx).getString("server_url", null) ?: BuildConfig.SERVER_URL

    fun setServerUrl(ctx: Context, url: String) = edit(ctx).putString("server_url", url).apply()

    /**
     * Synchronized, so concurrent first calls cannot create and store two different ids.
     */
    @Synchronized
    fun deviceId(ctx: Context): String = prefs(ctx).getString("device_id", null)
        ?: UUID.randomUUID().toString().also { edit(ctx).putString("device_id", it).apply() }

    @Synchronized
    fun recordAnswer(ctx: Context, pollId: String, optionIndex: Int): Boolean {
        // The first answer wins. Any stored answer makes this return false until clearAnswer
        // removes it.
        if (prefs(ctx).contains("answer_$pollId")) return false
        edit(ctx).putInt("answer_$pollId", optionIndex).apply()
        return true
    }

    fun clearAnswer(ctx: Context, pollId: String) = edit(ctx).remove("answer_$pollId").apply()

    /**
     * Keeps one queued vote per poll. Queueing again replaces the index.
     */
    fun queuePending(ctx: Context, pollId: String, optionIndex: Int) = edit(ctx).putInt("pending_$pollId", optionIndex).apply()

    /** poll id -> option index */
    fun pending(ctx: Context): Map<String, Int> = prefs(ctx).all.filterKeys { it.startsWith("pending_") }
        .entries.associate { (key, index) -> key.removePrefix("pending_") to index as Int }

    fun dropPending(ctx: Context, pollId: String) = edit(ctx).remove("pending_$pollId").apply()
}
