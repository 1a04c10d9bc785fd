package com.zaltano.hellosmart.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager

object Utils {

    /**
     * One of Const.NETWORK_STATUS_NOT_CONNECTED, NETWORK_STAUS_WIFI or NETWORK_STATUS_MOBILE; any
     * connected network other than Wi-Fi counts as mobile.
     */
    fun getConnectivityStatus(context: Context?): Int {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val network = manager?.activeNetworkInfo
        if (network == null || !network.isConnected) return Const.NETWORK_STATUS_NOT_CONNECTED
        return if (network.type == ConnectivityManager.TYPE_WIFI) Const.NETWORK_STAUS_WIFI else Const.NETWORK_STATUS_MOBILE
    }

    fun noInternetDialog(context: Context?) {
        if (context == null) return
        AlertDialog.Builder(context)
            .setTitle("No Internet Connection")
            .setMessage("Please check your internet connection and try again.")
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * The device id needs READ_PHONE_STATE and is refused to ordinary apps from Android 10 on; then
     * the text is empty.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIMEI(context: Context): String {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return try {
            manager.deviceId ?: ""
        } catch (e: SecurityException) {
            ""
        }
    }

    /**
     * An empty About-us reply in the AboutResponse shape.
     */
    fun getAboutUsResponse(): String {
        return """{"responseCode":"","responseMessage":"","responseClass":"","companyInfo":{}}"""
    }
}
