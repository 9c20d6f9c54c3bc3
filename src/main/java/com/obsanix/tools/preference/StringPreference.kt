package com.obsanix.tools.preference

import android.content.Context
import android.content.SharedPreferences

class StringPreference(ctx: Context, key: String, defaultValue: String,
                       private val allowedValues: Array<String> = arrayOf()) :
        Preference<String>(ctx, key, defaultValue) {
    /**
     * A null value, or one outside a non-empty allowedValues, becomes defaultValue; an empty
     * allowedValues accepts any string.
     */
    override fun sanitize(value: String?) =
            if (value != null && (allowedValues.isEmpty() || value in allowedValues)) value else defaultValue

    override fun loadValue() = prefs.getString(key, defaultValue)

    /**
     * Writes the current value under key.
     */
    override fun createEditor(): SharedPreferences.Editor = prefs.edit().putString(key, value)
}
