/*
 * Keeps a process-wide handle to the running Application and a shared, mutable list of SubService
 * items that any code in the app can reach.
 */
package com.zaltano.hellosmart.ui

import android.app.Application

import com.zaltano.hellosmart.data.model.SubService

class HallosmartApplication : Application() {

 companion object {
  /**
   * This is set only in onCreate, and reading it before then throws
   * UninitializedPropertyAccessException.
   */
  lateinit var instance: HallosmartApplication
  var subServices: ArrayList<SubService>? = arrayListOf()
 }

 override fun onCreate() {
  super.onCreate()
  instance = this
 }
}
