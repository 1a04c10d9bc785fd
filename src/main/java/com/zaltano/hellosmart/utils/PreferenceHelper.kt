package com.zaltano.hellosmart.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one preferences file and the helpers that read it; SharedPreferences.set in
 * Extentions.kt writes it.
 */
object PreferenceHelper {

    fun customPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("hallosmart_prefs", Context.MODE_PRIVATE)

    /**
     * Runs the operation on one editor and applies it.
     */
    inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = this.edit()
        operation(editor)
        editor.apply()
    }

    inline operator fun <reified T> SharedPreferences.get(key: String, defaultValue: Any? = null): T {

        when (T::class) {
            // Only String uses defaultValue. Missing keys of other types return -1, -1f or false.
            String::class -> return getString(key, "$defaultValue") as T
            Int::class -> return getInt(key, -1) as T
            Boolean::class -> return getBoolean(key, false) as T
            Float::class -> return getFloat(key, -1f) as T
            Long::class -> return getLong(key, -1) as T
            else -> throw UnsupportedOperationException("Not yet implemented")

        }
    }
}
