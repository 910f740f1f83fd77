/*
 * Keeps boolean flags in the private "doutu" preferences, found through DouApplication.instance on
 * each call; unset keys read false.
 */
package com.gl.doutu.utils

import android.content.Context
import com.gl.doutu.service.DouApplication

object SharedPrefUtils {

    private val prefs get() = DouApplication.instance.getSharedPreferences("doutu", Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }
}
