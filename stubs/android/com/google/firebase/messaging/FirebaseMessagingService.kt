// Stand-in for the push-messaging library's service base class, which is not served here: a plain
// Service with the members the app calls. No messages or tokens arrive; a caller hands tokens to
// onNewToken itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String?) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
