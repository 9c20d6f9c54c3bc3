/*
 * Tests the preference wrappers over the default SharedPreferences. Invalid stored or assigned
 * values fall back to the default and the default is written back: out-of-range ints, unknown enum
 * names, strings outside the allowed list and unparsable booleans. Valid writes are stored and
 * read back by a new instance with the same key.
 */
package com.obsanix.tools.preference

import android.preference.PreferenceManager
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.model.Playlist.RepeatMode
import org.junit.Assert.assertEquals
import org.junit.Test

class PreferenceTest : AppTest() {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun rangeAndEnumAreSanitised() {
        // Seeds invalid values before any wrapper exists, plus a valid "pos" that is overwritten
        // before it is ever read.
        prefs.edit().putInt("size", 15).putString("mode", "Bogus").putInt("pos", 3).commit()
        val size = IntPreference(app, "size", 4, 0, 10)
        // 15 lies outside 0..10, so the default 4 is read.
        assertEquals(4, size.value)
        size.value = 11
        // Assigning 11 is rejected and the store holds the default 4, neither 15 nor 11.
        assertEquals(4, prefs.getInt("size", -1))
        size.value = 10
        // The upper bound 10 is inclusive and persists for a new instance.
        assertEquals(10, IntPreference(app, "size", 4, 0, 10).value)
        // a value set before the first read is the one stored
        IntPreference(app, "pos", 0).value = 7
        assertEquals(7, prefs.getInt("pos", -1))
        val mode = EnumPreference(app, "mode", RepeatMode.All, RepeatMode.values())
        assertEquals(RepeatMode.All, mode.value)
        // Index 2 of RepeatMode.values() is File, and a new instance reads it back.
        mode.selectByIndex(2)
        assertEquals(RepeatMode.File, EnumPreference(app, "mode", RepeatMode.All, RepeatMode.values()).value)
        mode.selectByIndex(3)
        // After selectByIndex(3) the stored name is "All".
        assertEquals("All", prefs.getString("mode", ""))
    }

    @Test
    fun stringsKeepToTheirAllowedValuesAndTogglesDefault() {
        prefs.edit().putString("skin", "gone").putString("flag", "not a boolean").commit()
        val allowed = arrayOf("a", "b")
        val skin = StringPreference(app, "skin", "a", allowed)
        // "gone" is not among the allowed values, so the default "a" is used.
        assertEquals("a", skin.value)
        skin.value = "b"
        assertEquals("b", StringPreference(app, "skin", "a", allowed).value)
        skin.value = "c"
        // Assigning "c", which is not allowed, stores the default "a".
        assertEquals("a", prefs.getString("skin", ""))
        // Without an allowed list, any text is kept.
        StringPreference(app, "free", "").value = "any text"
        assertEquals("any text", StringPreference(app, "free", "").value)
        val flag = BooleanPreference(app, "flag", true)
        // A stored string that is not a boolean reads as the default true; toggling it stores
        // false.
        assertEquals(true, flag.value)
        flag.value = !flag.value
        assertEquals(false, BooleanPreference(app, "flag", true).value)
    }
}
