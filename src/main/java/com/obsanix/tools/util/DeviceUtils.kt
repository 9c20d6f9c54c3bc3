package com.obsanix.tools.util

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

/**
 * Platform checks, one per feature the code uses.
 */
object DeviceUtils {
    private val sdk = Build.VERSION.SDK_INT

    fun hasGingerbread() = sdk >= Build.VERSION_CODES.GINGERBREAD

    fun isHoneycomb() = sdk >= Build.VERSION_CODES.HONEYCOMB

    fun isJellyBean() = sdk >= Build.VERSION_CODES.JELLY_BEAN

    fun hasKitKat() = sdk >= Build.VERSION_CODES.KITKAT

    fun isLollipop() = sdk >= Build.VERSION_CODES.LOLLIPOP

    // LayoutTransition.setStagger came with Jelly Bean
    fun supportsLayoutTransition() = isJellyBean()

    // SharedPreferences.Editor.apply came with Gingerbread
    fun supportsApply() = hasGingerbread()

    fun hasAudioFocusSupport() = sdk >= Build.VERSION_CODES.FROYO

    // android.media.audiofx came with Gingerbread
    fun hasAudioEffectsSupport() = hasGingerbread()

    /**
     * Devices fast enough for Rx and for the slower cover searches.
     */
    val isModern = isLollipop()

    val isTablet: Boolean
        get() = (Resources.getSystem().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
}
