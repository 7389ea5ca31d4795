// Stand-in for Firebase Cloud Messaging (a push service, not rebuilt): a token made once per install, topics
// kept in SharedPreferences, and a service that gets a message as an intent's extras; no network.
package com.google.firebase.messaging

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val prefs = (Class.forName("android.app.ActivityThread").getMethod("currentApplication")
        .invoke(null) as Application).getSharedPreferences("fcm", 0)

    val token: Task<String>
        @Synchronized get() = Tasks.forResult(prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() })

    fun subscribeToTopic(topic: String): Task<Void> =
        Tasks.forResult<Void>(null).also { prefs.edit().putBoolean("topic_$topic", true).apply() }

    companion object {
        @JvmStatic fun getInstance() = FirebaseMessaging()
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras?.let { onMessageReceived(RemoteMessage(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?) = null
}

class RemoteMessage(bundle: Bundle) {
    val data: Map<String, String> = bundle.keySet().associateWith { bundle.getString(it).orEmpty() }
}
