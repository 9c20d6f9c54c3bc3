/*
 * Stores an Int setting and replaces a null or out-of-range value with the default.
 */
package com.obsanix.tools.preference

import android.content.Context

class IntPreference(ctx: Context, key: String, defaultValue: Int, val minValue: Int = Integer.MIN_VALUE, val maxValue: Int = Integer.MAX_VALUE) : Preference<Int>(ctx, key, defaultValue) {
    /**
     * Both bounds are inclusive: with minValue 0 and maxValue 10, a value of 10 stays and 11
     * becomes defaultValue.
     */
    override fun Int?.sanitize() = if (this in (minValue..maxValue)) this!! else defaultValue
    override fun readValue() = prefs.getInt(key, defaultValue)
    override fun createEditor() = prefs.edit().putInt(key, value)
}
