package com.zaltano.hellosmart.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Receives incoming SMS and hands the first run of 4 to 8 digits in a message to the bound
 * listener, the screen waiting for an OTP.
 */
class SMSListener : BroadcastReceiver() {

    companion object {
        private var listener: Common.OTPListener? = null
        private val OTP_PATTERN = Regex("\\b\\d{4,8}\\b")

        fun bindListener(otpListener: Common.OTPListener) {
            listener = otpListener
        }

        fun unbindListener() {
            listener = null
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        Telephony.Sms.Intents.getMessagesFromIntent(intent)?.forEach { message ->
            val otp = OTP_PATTERN.find(message?.messageBody ?: "")?.value
            if (otp != null) listener?.onOTPReceived(otp)
        }
    }
}
