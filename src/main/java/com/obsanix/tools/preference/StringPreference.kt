/*
 * Stores a string preference in SharedPreferences, optionally limited to a fixed set of allowed
 * values.
 */
package com.obsanix.tools.preference

import android.content.Context
import android.content.SharedPreferences

class StringPreference(ctx: Context, key: String, defaultValue: String,
                       private val allowedValues: Array<String> = arrayOf()) :
        Preference<String>(ctx, key, defaultValue) {
    /**
     * Null, or a value missing from a non-empty allowedValues, becomes defaultValue.
     */
    override fun String?.sanitize() =
            if (this != null && (allowedValues.isEmpty() || this in allowedValues)) this else defaultValue

    override fun readValue() = prefs.getString(key, defaultValue)

    override fun createEditor(): SharedPreferences.Editor = prefs.edit().putString(key, value)
}
