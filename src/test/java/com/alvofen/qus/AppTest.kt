/*
 * Robolectric tests that run the app against a local PollServer. They cover startup registration,
 * voting from the screen with an offline queue, notifications built from push messages, receiver
 * rules, and flushPending outcomes. Each test instance starts its own server and points Store at
 * it. Tests switch the url to deadUrl to make requests fail.
 */
package com.alvofen.qus

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.PollServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set during construction, so the url is in place before any test body or activity launch.
     */
    private val server = PollServer().also { Store.setServerUrl(app, it.url) }
    /**
     * The url of a server that was started and then stopped, so nothing answers there.
     */
    private val deadUrl = PollServer().apply { stop() }.url
    /**
     * The id the app sends, used to look up this device in server.tokens and server.votes.
     */
    private val device = Store.deviceId(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Polls the condition for up to 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    private fun await(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Inflates the posted RemoteViews into real views, so tests can read texts and visibilities
     * and click buttons.
     */
    private fun view(pollId: String) = notifications.getNotification(pollId, 0).contentView.apply(app, FrameLayout(app))

    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        // Idling the main looper delivers the broadcast from the clicked PendingIntent before the
        // next step.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Sends the same broadcast a notification button would, without any notification.
     */
    private fun tap(pollId: String, optionIndex: Int) = app.sendBroadcast(Intent(app, VoteReceiver::class.java)
        .setAction(VoteReceiver.ACTION_VOTE).putExtra(VoteReceiver.EXTRA_POLL_ID, pollId)
        .putExtra(VoteReceiver.EXTRA_OPTION_INDEX, optionIndex)).also { shadowOf(getMainLooper()).idle() }

    /**
     * Startup must show a token, a topic subscription, and accepted registration. It must create
     * exactly one channel and list the seeded polls.
     */
    @Test fun startJoinsTheNetworkAndShowsPolls() {
        ActivityScenario.launch(MainActivity::class.java)
        await("Server: sent to server")
        compose.onNodeWithText("Topic: subscribed").assertExists()
        compose.onNodeWithText("Token: ok (", substring = true).assertExists()
        assertTrue(device in server.tokens)
        assertEquals(1, notifications.notificationChannels.size)
        await("Team lunch on Friday? (closed)")
        compose.onNodeWithText("Winter: 0").assertExists()
    }

    @Test fun unreachableServerThenVoteFromScreenAndOfflineQueue() {
        Store.setServerUrl(app, deadUrl)
        ActivityScenario.launch(MainActivity::class.java)
        // With the dead url, registration fails and the first load reports offline.
        await("Server: server did not accept")
        await("offline")
        Store.setServerUrl(app, server.url)
        compose.onNodeWithText("Reload").performClick()
        await("Green: 0")
        // The label changes to "(my answer)" only after the vote reaches the server and the reload
        // returns it.
        compose.onNodeWithText("Green: 0").performClick()
        await("Green: 1 (my answer)")
        compose.onNodeWithText("Total: 1").assertExists()
        assertEquals(1, server.votes["colour"]!![device])

        Store.setServerUrl(app, deadUrl)
        // Tea lies below the screen, so it needs scrolling. With the dead url, its vote stays
        // queued under drink with index 1.
        compose.onNodeWithText("Tea: 0").performScrollTo().performClick()
        await("offline")
        assertEquals(mapOf("drink" to 1), Store.pending(app))
        Store.setServerUrl(app, server.url)
        // Reload flushes the queue before fetching, so Tea shows the vote and the queue empties.
        compose.onNodeWithText("Reload").performClick()
        await("Tea: 1 (my answer)")
        assertEquals(emptyMap<String, Int>(), Store.pending(app))
    }

    @Test fun broadcastBecomesNotificationThatVotesOrWaits() {
        for ((pollId, options) in mapOf("colour" to """["Red","Green","Blue"]""", "drink" to """["Coffee","Tea"]""")) {
            val message = Intent().putExtra("poll_id", pollId).putExtra("question", "$pollId?").putExtra("options", options)
            // The messaging stub turns these extras into the message data that QusMessagingService
            // reads.
            Robolectric.buildService(QusMessagingService::class.java, message).create().startCommand(0, 1)
        }
        val colour = view("colour")
        assertEquals(listOf("colour?", "Green"), listOf(R.id.tv_question, R.id.opt_1).map { colour.findViewById<TextView>(it).text })
        // 0 is View.VISIBLE. Three options hide only opt_3.
        assertEquals(listOf(0, 0, 0, View.GONE, 0), listOf(R.id.opt_0, R.id.opt_1, R.id.opt_2, R.id.opt_3, R.id.opt_later)
            .map { colour.findViewById<View>(it).visibility })
        assertEquals(View.GONE, view("drink").findViewById<View>(R.id.row_1).visibility)

        click(colour, R.id.opt_1)
        // The vote reaches the server asynchronously, so the test polls for it.
        waitFor { server.votes["colour"]?.get(device) == 1 }
        // One of the two notifications remains after voting on colour.
        assertEquals(1, notifications.size())
        click(view("drink"), R.id.opt_later)
        assertEquals(0, notifications.size())
        // Later dismisses the notification without recording an answer, so a first answer can
        // still be recorded.
        assertTrue(Store.recordAnswer(app, "drink", 0))
    }

    @Test fun receiverRules() {
        // A stored answer makes the following tap a duplicate, which is logged and ignored.
        Store.recordAnswer(app, "colour", 2)
        tap("colour", 0)
        assertTrue(ShadowLog.getLogsForTag("QusVote").any { it.msg == "duplicate tap on colour, ignored" })
        tap("lunch", 0) // closed: the answer is cleared
        // Retries until the cleared answer can be recorded again. The first success also stores
        // index 1.
        waitFor { Store.recordAnswer(app, "lunch", 1) }
    }

    @Test fun flushPendingOutcomes() {
        // This seeded vote makes the queued drink vote an already-voted case.
        server.votes["drink"] = mutableMapOf(device to 0)
        // drink: AlreadyVoted (409); lunch: Closed (403); gone: Failed (404)
        for ((pollId, index) in mapOf("drink" to 1, "lunch" to 0, "gone" to 0)) {
            Store.recordAnswer(app, pollId, index)
            Store.queuePending(app, pollId, index)
        }
        // Expects a return of 1. Only gone stays queued, and lunch's answer is cleared, as checked
        // below.
        assertEquals(1, Api.flushPending(app))
        assertEquals(mapOf("gone" to 0), Store.pending(app))
        assertTrue(Store.recordAnswer(app, "lunch", 1))
    }
}

/** The start, not a test; the README tells how to run it. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = PollServer()
        // A "server" system property overrides the local stub's url.
        Store.setServerUrl(ApplicationProvider.getApplicationContext<Application>(), System.getProperty("server") ?: server.url)
        ActivityScenario.launch(MainActivity::class.java)
        // Waits until registration has an outcome and the list shows either offline or a Total
        // line.
        compose.waitUntil(15_000) {
            Diag.registered != "not yet" && compose.onAllNodes(hasText("offline") or hasText("Total", true)).fetchSemanticsNodes().any()
        }
        // Prints only the text nodes of the screen, then the tokens the stub received.
        println(compose.onRoot().printToString().lines().filter { "Text = " in it }.joinToString("\n") + "\nServer: ${server.tokens}")
    }
}
