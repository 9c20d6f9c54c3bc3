/*
 * Edits the text file named by the launching intent's data path and saves it when leaving. The
 * text read once at start decides whether anything needs writing.
 */
package com.obsanix.hikiplayer.ui

import android.os.Bundle
import android.widget.EditText
import android.widget.ScrollView
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.ResourceIds
import com.obsanix.hikiplayer.util.FileTypes
import com.obsanix.tools.util.CommonUtils
import java.io.File

class LyricsActivity : BaseActivity() {
	private val file by lazy { File(intent.data!!.path) }
	private val lyrics by lazy { CommonUtils.readFileText(file) ?: "" }

	override fun onCreate(state: Bundle?) {
		super.onCreate(state)
		setContentView(R.layout.lyrics)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		findViewById<ScrollView>(ResourceIds.Id.scroll).setBackgroundColor(AppConfig.deepGray)

		// The field is filled only on a fresh start, so edits restored from saved state are kept.
		if (state == null) findViewById<EditText>(ResourceIds.Id.editLyrics).setText(lyrics)
	}

	override fun isBackEnabled(): Boolean {
		val newLyrics = findViewById<EditText>(ResourceIds.Id.editLyrics).text.toString()
		// Back always proceeds, even when the write fails and only the error is shown.
		if (lyrics != newLyrics && !CommonUtils.writeText(file, newLyrics)) FileTypes.showLoadError(this)
		return true
	}
}
