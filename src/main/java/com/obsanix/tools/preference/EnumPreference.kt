/*
 * Stores an enum setting as its constant name, and reads it back by matching that name in values,
 * falling back to the default.
 */
package com.obsanix.tools.preference

import android.content.Context

class EnumPreference<T : Enum<*>>(ctx: Context, key: String, defaultValue: T, val values: Array<T>) : Preference<T>(ctx, key, defaultValue) {
    override fun T?.sanitize() = this ?: defaultValue
    override fun readValue(): T {
        val name = prefs.getString(key, defaultValue.name)
        return values.firstOrNull { it.name == name } ?: defaultValue
    }
    override fun createEditor() = prefs.edit().putString(key, value.name)

    /**
     * An index outside the array, such as -1 or values.size, selects the default value.
     */
    fun selectByIndex(index: Int) {
        value = values.getOrNull(index) ?: defaultValue
    }
}
