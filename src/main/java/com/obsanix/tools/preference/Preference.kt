package com.obsanix.tools.preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import com.obsanix.tools.util.DeviceUtils

abstract class Preference<T>(ctx: Context, val key: String, val defaultValue: T) {
    protected val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

    private var loaded = false
    var value: T = defaultValue
        get() {
            // The stored value is read from preferences only on first access; later reads reuse
            // the cached field but still pass through sanitize.
            if (!loaded) {
                field = loadValue()
                loaded = true
            }
            return field.sanitize()
        }
        set(value) {
            // Sanitizing before saving keeps null or invalid values out of storage.
            field = value.sanitize()
            loaded = true
            prefs?.let { createEditor().persist() }
        }

    // A value that can't be read falls back to the default value.
    private fun loadValue(): T = prefs?.let {
        try {
            readValue()
        } catch (e: Exception) {
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
            null
        }
    } ?: defaultValue

    protected abstract fun readValue(): T
    protected abstract fun createEditor(): SharedPreferences.Editor
    protected abstract fun T?.sanitize(): T

    /**
     * Uses commit when DeviceUtils reports that apply is unsupported.
     */
    private fun SharedPreferences.Editor.persist() = if (DeviceUtils.supportsApply()) apply() else commit()
}
