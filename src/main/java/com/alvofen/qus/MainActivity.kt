package com.alvofen.qus

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : ComponentActivity() {

    companion object {
        /** FCM topic every broadcast is sent to. */
        const val TOPIC = "polls"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notifier.ensureChannel(this)

        // Runs on every onCreate, including recreation, so subscribe and register repeat each
        // time.
        connectToNetwork()

        setContent {
            QusApp()
        }
    }

    /**
     * Join the broadcast network on FCM: subscribe to the topic, fetch the
     * token and register it with the server.
     */
    fun connectToNetwork() {
        // Only token and topic are reset. registered keeps its last value until the new
        // registration finishes.
        Diag.token = "checking..."
        Diag.topic = "checking..."

        // Subscribing does not depend on the token, so these two tasks run independently.
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
            .addOnCompleteListener { task ->
                Diag.topic = if (task.isSuccessful) "subscribed"
                    else "FAILED: ${task.exception?.message ?: "unknown"}"
            }

        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                Diag.token = "ok (${token.take(10)}...)"
                // Register the token with our server.
                // Network call -> never on the main thread.
                Thread {
                    // register catches its own failures and returns false, so this thread does not
                    // die from a network exception.
                    val ok = Api.register(applicationContext, token)
                    Diag.registered = if (ok) "sent to server" else "server did not accept"
                }.start()
            }
            .addOnFailureListener { e ->
                Diag.token = "FAILED: ${e.message ?: e.javaClass.simpleName}"
            }
    }

}
