/*
 * Tests the equalizer screen and AudioEffectsController under Robolectric, with shadows that give
 * every audio effect the answers of a device. Each shadow answers parameter queries in
 * getDefaultParameter, so the controller sees five bands (or DeviceEqualizer.bands), a -1500..1500
 * level range and two presets. Tests open the screen from the main activity's button, act on it
 * with clicks and touches, then check the controller and the default shared preferences, where
 * eqPreset, eqPresetCustom, bassBoost and virtualizer keep the state. Some tests stop the service
 * and make a fresh app container to check what the next player restores from those preferences.
 */
package com.obsanix.hikiplayer.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuffColorFilter
import android.media.MediaPlayer
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.Fresh
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.audio.AudioEffectsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

@Config(shadows = [EqualizerActivityTest.DeviceEffect::class, EqualizerActivityTest.DeviceEqualizer::class,
    EqualizerActivityTest.DeviceBassBoost::class, EqualizerActivityTest.DeviceVirtualizer::class])
class EqualizerActivityTest : AppTest() {
    /** A device's effect: it has control and a strength (bass boost, virtualizer). */
    @Implements(AudioEffect::class)
    open class DeviceEffect : ShadowAudioEffect() {
        /**
         * Every effect reports control, so the controller's settings are not refused.
         */
        @Implementation
        protected fun native_hasControl() = true

        /**
         * Packs each value as a short with AudioEffect.shortToByteArray and joins them, so
         * value(-1500, 1500) gives four bytes; reduce has no start value, so at least one value
         * must be passed.
         */
        protected fun value(vararg shorts: Int): Optional<ByteBuffer> = Optional.of(ByteBuffer.wrap(shorts.map { AudioEffect.shortToByteArray(it.toShort()) }.reduce { a, b -> a + b }))

        /**
         * The parameter id is the first int of the key in native order; only the
         * strength-supported query gets the int 1, and every other query gets a single short 0.
         */
        override fun getDefaultParameter(key: ByteBuffer): Optional<ByteBuffer> = when (key.order(ByteOrder.nativeOrder()).getInt(0)) {
            BassBoost.PARAM_STRENGTH_SUPPORTED -> Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1)))
            else -> value(0)
        }
    }

    // Named for each effect class, so a shadow looked up before this test is not kept for them
    @Implements(BassBoost::class)
    class DeviceBassBoost : DeviceEffect()

    @Implements(Virtualizer::class)
    class DeviceVirtualizer : DeviceEffect()

    /** A device equalizer: five bands (or [bands]) of -1500..1500 mB and two presets. */
    @Implements(Equalizer::class)
    class DeviceEqualizer : DeviceEffect() {
        companion object {
            /**
             * Shared by all instances and tests, so a test that changes it sets it back to 5, as
             * the one- or two-band test does in its finally block.
             */
            var bands = 5
        }

        override fun getDefaultParameter(key: ByteBuffer): Optional<ByteBuffer> {
            // Queries with a band or preset index carry it as a second int, so only a key of at
            // least 8 bytes yields one, otherwise 0; setting the order here also makes the
            // getInt(0) below read native order.
            val arg = if (key.order(ByteOrder.nativeOrder()).limit() >= 8) key.getInt(4) else 0
            return when (key.getInt(0)) {
                Equalizer.PARAM_NUM_BANDS -> value(bands)
                Equalizer.PARAM_LEVEL_RANGE -> value(-1500, 1500)
                // Center frequencies grow fourfold per band: band 0 gives 60000, band 1 240000,
                // band 2 960000.
                Equalizer.PARAM_CENTER_FREQ -> Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(60000 shl (2 * arg))))
                Equalizer.PARAM_GET_NUM_OF_PRESETS -> value(2)
                // The name is returned as its bytes plus a zero terminator byte; an index other
                // than 0 or 1 throws.
                Equalizer.PARAM_GET_PRESET_NAME -> Optional.of(ByteBuffer.wrap(listOf("Rock", "Jazz")[arg].toByteArray() + 0))
                else -> value(0)
            }
        }
    }

    /**
     * Read anew on each use, since Fresh.appContainer replaces the container and a kept reference
     * would reach the old controller.
     */
    private val effects get() = AppContainer.audioEffects
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** The main screen's equalizer button, then the screen it starts. */
    private fun openEqualizer(main: MainActivity = startMain().get()): EqualizerActivity {
        main.findViewById<View>(R.id.buttonEq).performClick()
        // The click only records the intent, so the screen is built from that intent and taken
        // through setup.
        return Robolectric.buildActivity(EqualizerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun touch(view: View, x: Float, y: Float) {
        // Down, move and up at one point act as a tap, or as a drag straight to that point.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /** Clicks the item of the preset popup that reads [name]. */
    private fun pickPreset(activity: EqualizerActivity, name: String) {
        activity.findViewById<View>(R.id.textPreset).performClick()
        // The popup is the newest view added to the window manager; the position search throws if
        // no item reads name.
        val popup = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.last()
        val list = views(popup, ListView::class.java).first()
        val position = (0 until list.count).first { list.adapter.getItem(it).toString() == name }
        list.performItemClick(list, position, position.toLong())
    }

    private fun text(activity: EqualizerActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * 85 (255 / 3) while no effect is on, 255 once effects are restored as active.
     */
    private fun eqIconAlpha(main: MainActivity) = Color.alpha((main.findViewById<ImageButton>(R.id.buttonEq).colorFilter as PorterDuffColorFilter).color)

    @Test
    fun equalizerButtonOpensTheEffectsOfThePlayer() {
        val activity = openEqualizer()
        for (id in listOf(R.id.checkEqualizer, R.id.checkBassBoost, R.id.checkVirtualizer))
            assertTrue(activity.findViewById<CheckBox>(id).let { it.isShown && it.isEnabled && !it.isChecked })
        // No preset is shown while the equalizer is off; the 5 levels come from
        // DeviceEqualizer.bands.
        assertEquals("Off", text(activity, R.id.textPreset))
        assertEquals(5, activity.findViewById<EqualizerView>(R.id.equalizerView).levels.size)
    }

    @Test
    fun equalizerOfOneOrTwoBandsShowsAndDraws() {
        try {
            for (bands in 1..2) {
                DeviceEqualizer.bands = bands
                val view = openEqualizer().findViewById<EqualizerView>(R.id.equalizerView)
                // createBitmap needs the view's laid-out size to be non-zero, so this also checks
                // that the view gets a size with so few bands.
                view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
                assertEquals(bands, view.levels.size)
                host.stopService()
                // A new controller is needed to read the next band count, so the service stops and
                // a fresh container is made before the next pass.
                Fresh.appContainer()
            }
        } finally {
            DeviceEqualizer.bands = 5
        }
    }

    @Test
    fun equalizerTogglesPresetsAndBands() {
        val activity = openEqualizer()
        activity.findViewById<View>(R.id.checkEqualizer).performClick()
        assertTrue(effects.isEqualizerActive())
        // Turning the equalizer on with nothing stored picks preset 0, which the shadow names
        // Rock.
        assertEquals("Rock", text(activity, R.id.textPreset))
        pickPreset(activity, "Jazz")
        assertEquals(1, prefs.getInt("eqPreset", 0))
        assertEquals("Jazz", text(activity, R.id.textPreset))
        // band 1 dragged to a quarter of the height: 750 of -1500..1500
        val view = activity.findViewById<EqualizerView>(R.id.equalizerView)
        // x at 0.3 of the width lies in the second of five bands; y at a quarter of the height
        // gives 1500 - 0.25 * 3000 = 750.
        touch(view, view.width * 0.3f, view.height * 0.25f)
        assertEquals("Custom", text(activity, R.id.textPreset))
        // Moving a band makes the preset the custom sentinel -2 and stores every band's level as a
        // comma list.
        assertEquals(-2, prefs.getInt("eqPreset", 0))
        assertEquals("0,750,0,0,0", prefs.getString("eqPresetCustom", ""))
        assertEquals(750, effects.getBandLevel(1))
        activity.findViewById<View>(R.id.checkEqualizer).performClick()
        assertFalse(effects.isEqualizerActive())
        assertEquals("Off", text(activity, R.id.textPreset))
        // Turning it off shows Off and sets the device's bands flat, band 1 back to 0.
        assertEquals(0, effects.getBandLevel(1))
    }

    @Test
    fun bassBoostAndVirtualizerToggleAndTakeTheirBars() {
        val activity = openEqualizer()
        for ((check, bar) in listOf(R.id.checkBassBoost to R.id.seekBassBoost, R.id.checkVirtualizer to R.id.seekVirtualizer)) {
            val seekBar = activity.findViewById<SeekBar>(bar)
            assertFalse(seekBar.isEnabled)
            activity.findViewById<View>(check).performClick()
            assertTrue(seekBar.isEnabled)
            // A bar stays disabled until its box is checked; the touch at half width then sets its
            // strength.
            touch(seekBar, seekBar.width / 2f, 1f)
        }
        assertTrue(effects.isBassBoostActive() && effects.isVirtualizerActive())
        val strength = activity.findViewById<SeekBar>(R.id.seekBassBoost).progress
        // Half width gives a middle value, not an exact one, so a range is checked; both bars get
        // the same value from the same point.
        assertTrue(strength in 400..600)
        assertEquals(listOf(strength, strength), listOf(effects.getBassBoostStrength(), effects.getVirtualizerStrength()))
        assertEquals(listOf(strength, strength), listOf(prefs.getInt("bassBoost", 0), prefs.getInt("virtualizer", 0)))
        activity.findViewById<View>(R.id.checkVirtualizer).performClick()
        assertFalse(effects.isVirtualizerActive())
        assertEquals(-1, prefs.getInt("virtualizer", 0))
    }

    @Test
    fun effectsAreStoredAndAppliedToTheNextPlayer() {
        val main = startMain().get()
        assertEquals(255 / 3, eqIconAlpha(main))
        val activity = openEqualizer(main)
        activity.findViewById<View>(R.id.checkEqualizer).performClick()
        activity.findViewById<View>(R.id.checkBassBoost).performClick()
        // Set on the controller directly, so an exact 300 can be checked after the restart.
        effects.setBassBoostStrength(300)
        host.stopService()
        Fresh.appContainer()
        val next = startMain().get()
        // The next player restores from preferences: equalizer on at preset 0, bass boost at 300,
        // virtualizer off.
        assertTrue(effects.isEqualizerActive() && effects.isBassBoostActive() && !effects.isVirtualizerActive())
        assertEquals(listOf(0, 300), listOf(effects.currentPreset, effects.getBassBoostStrength()))
        assertEquals(255, eqIconAlpha(next))
    }

    @Test
    fun backAndUpReturnToTheMainScreen() {
        val back = openEqualizer()
        back.onBackPressed()
        assertTrue(back.isFinishing)
        val up = Robolectric.buildActivity(EqualizerActivity::class.java).setup().get()
        shadowOf(up).clickMenuItem(android.R.id.home)
        assertTrue(up.isFinishing)
    }

    @Test
    fun presetSentinelsAndCustomLevelsOnAttach() {
        // -1 off with flat bands, -2 custom levels from their string (missing or bad ones 0), 0 the first preset
        for ((preset, active, levels) in listOf(Triple(-1, false, "0,0,0,0,0"), Triple(-2, true, "100,0,0,-50,0"), Triple(0, true, "0,0,0,0,0"))) {
            // From "100,x,,-50" the custom sentinel reads 100, then 0 for x, 0 for the empty
            // field, -50, and 0 for the missing fifth band; commit writes at once, so the new
            // controller reads it.
            prefs.edit().putInt("eqPreset", preset).putString("eqPresetCustom", "100,x,,-50").commit()
            val controller = AudioEffectsController(app)
            controller.attachMediaPlayer(MediaPlayer())
            assertEquals(active, controller.isEqualizerActive())
            assertEquals(preset, controller.currentPreset)
            assertEquals(levels, (0 until 5).joinToString(",") { controller.getBandLevel(it).toString() })
            controller.release()
        }
        // only the bands there are are stored, the others set to 0
        val controller = AudioEffectsController(app).apply { attachMediaPlayer(MediaPlayer()) }
        // Six levels against five bands: 900 is dropped.
        controller.setBandLevels(intArrayOf(300, -200, 0, 0, 0, 900))
        assertEquals("300,-200,0,0,0", prefs.getString("eqPresetCustom", ""))
    }

    @Test
    fun strengthIsKeptWhileOff() {
        val controller = AudioEffectsController(app).apply { attachMediaPlayer(MediaPlayer()) }
        controller.setBassBoostActive(true)
        controller.setBassBoostStrength(600)
        controller.setBassBoostActive(false)
        // Off writes -1 to preferences, yet the controller keeps 600 and writes it back when
        // turned on.
        assertEquals(-1, prefs.getInt("bassBoost", 0))
        assertEquals(600, controller.getBassBoostStrength())
        controller.setBassBoostActive(true)
        assertEquals(600, prefs.getInt("bassBoost", 0))
    }
}
