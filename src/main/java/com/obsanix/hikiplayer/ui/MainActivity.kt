/*
 * Hosts the main player screen, taking shared objects from AppContainer and building MainView
 * lazily on first use. Launch and new intents go through handleIntent, which points the view at a
 * viewed file and then marks the intent as handled. onResume attaches the activity to the model,
 * sends the start action and refreshes, or recreates the activity once after a palette change.
 * onPause disposes the model, resets the cover loader and saves view state. Memory callbacks only
 * clear the cover cache.
 */
package com.obsanix.hikiplayer.ui

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.KeyEvent
import android.view.View
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.PlayerIntents
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.util.FileTypes
import com.obsanix.tools.util.CommonUtils
import com.obsanix.tools.util.DeviceUtils
import com.obsanix.tools.util.LogCollector
import com.obsanix.tools.util.TextFormat
import java.io.File

class MainActivity : BaseActivity() {
	private val library = AppContainer.model
	private val player = AppContainer.player
	private val appearance = AppContainer.appearance
	private val coverLoader = AppContainer.coverLoader
	/**
	 * The Lazy handle is kept apart from the delegate so its isInitialized state can be checked.
	 */
	private val uiLazy = lazy { MainView(this) }
	private val ui by uiLazy

	override fun onCreate(state: Bundle?) {
		super.onCreate(state)

		if (DeviceUtils.isLollipop()) {
			// On Lollipop and later the layout reaches behind a transparent status bar.
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			window.statusBarColor = Color.TRANSPARENT
		}

		setContentView(R.layout.main)
		handleIntent(intent)
		volumeControlStream = AudioManager.STREAM_MUSIC

		val WriteExternal = Manifest.permission.WRITE_EXTERNAL_STORAGE
		// Asked again at each creation until granted, with request code 1.
		if (!CommonUtils.hasPermission(this, WriteExternal)) {
			ActivityCompat.requestPermissions(this, arrayOf(WriteExternal), 1)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
		if (LogCollector.enabled) logMethod("onActivityResult requestCode=$requestCode resultCode=$resultCode")

		super.onActivityResult(requestCode, resultCode, resultData)

		// Only successful results refresh the screen; cancelled ones leave it as it is.
		if (resultCode == RESULT_OK) {
			updateView()
		}
	}

	override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
		return when (keyCode) {
			KeyEvent.KEYCODE_MENU -> {
				ui.menus.toggleOverflowMenu()
				true
			}
			// Back reaches default handling only when the view reports it can; otherwise the key
			// is consumed.
			KeyEvent.KEYCODE_BACK -> if (ui.canHandleBack()) super.onKeyUp(keyCode, event) else true
			else -> super.onKeyUp(keyCode, event)
		}
	}

	override fun onNewIntent(intent: Intent?) {
		if (LogCollector.enabled) logMethod("onNewIntent action=${intent?.action}")
		super.onNewIntent(intent)
		handleIntent(intent)
	}

	override fun onResume() {
		if (LogCollector.enabled) logMethod("onResume action=${intent.action}")
		super.onResume()
		library.attachView(this)
		// The activity reopens itself so the new palette is used, and the flag is cleared so this
		// happens only once.
		if (appearance.isPaletteApplied) {
			finish()
			PlayerIntents.openMain(this)
			appearance.isPaletteApplied = false
		} else {
			library.attachView(this)
			PlayerIntents.startPlaybackAction(this, PlayerIntents.actionStart)
			updateView()
			// The open document is read again: another screen, such as the lyrics editor, may have
			// changed it.
			if (ui.isFileCurrentPath) library.openFolder(library.folder)
		}
	}

	override fun onPause() {
		super.onPause()
		library.dispose()
		coverLoader.clearCache()
		coverLoader.reset()
		ui.saveState()
	}

	override fun onLowMemory() {
		if (LogCollector.enabled) logMethod("onLowMemory")
		super.onLowMemory()
		coverLoader.clearCache()
	}

	override fun onTrimMemory(level: Int) {
		if (LogCollector.enabled) logMethod("onTrimMemory $level")
		super.onTrimMemory(level)
		coverLoader.clearCache()
	}

	/** Opens the file of an [Intent.ACTION_VIEW] intent, then marks the intent as handled. */
	private fun handleIntent(intent: Intent?) {
		if (intent != null) {
			if (LogCollector.enabled) logMethod("onIntent")
			if (intent.action == Intent.ACTION_VIEW && intent.data != null) {
				val file = File(intent.data!!.path)
				val type = intent.type ?: FileTypes.mimeType(file)

				if (file.exists()) {
					val folder = file.parentFile
					if (folder != null) {
						// Only an existing file with a parent folder changes the view; the file is
						// rebuilt from that folder and its name.
						ui.folder = folder
						ui.file = File(ui.folder, file.name)
						ui.type = type
					}
				}
			}
			// Every intent is rewritten, so a recreated activity with the same intent does not
			// open the file again.
			intent.action = Intent.ACTION_MAIN
		}
	}

	/** Logs [message] after the simple name of the calling class and the current thread name. */
	private fun logMethod(message: String) {
		// The first stack element is this method itself, so
		// "com.obsanix.hikiplayer.ui.MainActivity" becomes "MainActivity".
		val className = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
		val threadName = Thread.currentThread().name
		Log.d(LogCollector.tag, "$className $threadName $message")
	}

	fun performAction(action: Menus.Action) {
		ui.performAction(action)
	}

	override fun updateView() {
		// Calls made while not resumed are dropped; onResume refreshes after attaching.
		if (isResumed) ui.refresh()
	}

	// toString can be called before onCreate, when the screen cannot be built yet
	override fun toString() = TextFormat.toStringWithFields(this, "ui=${if (uiLazy.isInitialized()) ui else null}")
}
