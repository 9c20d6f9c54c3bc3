/*
 * Stores a Boolean setting in the shared preferences under its key, replacing a null value with
 * the default value.
 */
package com.obsanix.tools.preference

import android.content.Context

class BooleanPreference(ctx: Context, key: String, defaultValue: Boolean) : Preference<Boolean>(ctx, key, defaultValue) {
    override fun Boolean?.sanitize() = this ?: defaultValue
    override fun readValue() = prefs.getBoolean(key, defaultValue)
    override fun createEditor() = prefs.edit().putBoolean(key, value)
}
