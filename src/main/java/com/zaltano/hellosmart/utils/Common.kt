package com.zaltano.hellosmart.utils

/**
 * Shared listener contracts; OTPListener receives each OTP as a plain string.
 */
interface Common {
    interface OTPListener {
        /**
         * Callback when an OTP is received
         *
         * @param otp - OTP as String
         */
        fun onOTPReceived(otp: String)
    }
}
