package com.alvofen.qus

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray

/** A poll broadcast {poll_id, question, options: JSON array text} becomes a notification. */
class QusMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val options = JSONArray(data["options"] ?: "[]")
        Notifier.post(this, data["poll_id"] ?: return, data["question"].orEmpty(), List(options.length()) { options.getString(it) })
    }
}
