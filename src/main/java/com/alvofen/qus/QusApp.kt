/*
 * Compose screen with the registration diagnostics from Diag, a reload button, a status line, and
 * each poll with its per-option counts. load sends queued votes and then fetches polls, both on
 * the IO dispatcher. A vote button records the answer locally, sends it only on the first record,
 * and then reloads.
 */
package com.alvofen.qus

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The screen: registration diagnostics, then the polls; open, unanswered ones take a vote. */
@Composable
fun QusApp() {
    val ctx = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var polls by remember { mutableStateOf(emptyList<Poll>()) }
    var status by remember { mutableStateOf("") }

    // Queued votes go out first; offline keeps the last list.
    suspend fun load() {
        status = "loading..."
        val fetched = withContext(Dispatchers.IO) { Api.flushPending(ctx); Api.fetchPolls(ctx) }
        // A null fetch counts as offline and an empty list as "no polls". Any non-empty result
        // clears the status.
        status = if (fetched == null) "offline" else if (fetched.isEmpty()) "no polls" else ""
        if (fetched != null) polls = fetched
    }
    // Keyed on Unit, so this first load runs once, when the screen is first composed.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Token: ${Diag.token}")
        Text("Topic: ${Diag.topic}")
        Text("Server: ${Diag.registered}")
        Button(onClick = { scope.launch { load() } }) { Text("Reload") }
        Text(status)
        for (poll in polls) {
            Text(poll.question + if (poll.closed) " (closed)" else "")
            poll.options.forEachIndexed { i, option ->
                val label = "$option: ${poll.counts.getOrElse(i) { 0 }}" +
                    if (poll.myAnswer == i) " (my answer)" else ""
                if (poll.closed || poll.myAnswer != null) Text(label)
                else Button(onClick = {
                    scope.launch {
                        // recordAnswer returns false once any answer for this poll is stored, so a
                        // repeated tap sends nothing but still reloads.
                        if (Store.recordAnswer(ctx, poll.id, i)) {
                            withContext(Dispatchers.IO) { VoteReceiver.send(ctx, poll.id, i) }
                        }
                        // The reload brings the server's myAnswer, which turns this poll's buttons
                        // into plain text.
                        load()
                    }
                }) { Text(label) }
            }
            Text("Total: ${poll.total}")
        }
    }
}
