/*
 * Saves each new Firebase messaging token under Key.DEVICE_TOKEN in the app's custom preferences,
 * so other code can read the current device token.
 */
package com.zaltano.hellosmart.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.set

class MyFirebaseInstanceIDService : FirebaseMessagingService() {
 override fun onNewToken(token: String?) {
  super.onNewToken(token)
  PreferenceHelper.customPrefs(applicationContext)[Key.DEVICE_TOKEN] = token
 }
}
