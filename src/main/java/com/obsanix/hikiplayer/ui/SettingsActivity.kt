/*
 * Shows the settings screen as one RecyclerView whose rows are rebuilt for the current page. There
 * is a root list with entries that open the Appearance, Behavior and About pages, plus a store
 * entry when AppConfig.isPro is false. The only navigation state is currentTitle, a string
 * resource id. showTitle changes it and calls updateView, which sets the action bar title and
 * replaces the adapter items. When asked on a sub-page, isBackEnabled switches back to the root
 * and returns false; it returns true only on the root.
 */
package com.obsanix.hikiplayer.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.tools.preference.PreferenceDialog
import com.obsanix.tools.preference.PreferenceListAdapter
import com.obsanix.tools.preference.StringPreference
import com.obsanix.tools.view.AppUtils

class SettingsActivity : BaseActivity() {

	/**
	 * appearance and behavior come from AppContainer, so changes made here are kept on those
	 * objects rather than on this activity.
	 */
	private val appearance = AppContainer.appearance
	private val behavior = AppContainer.behavior
	/**
	 * One adapter serves every page; only its items are swapped when the page changes.
	 */
	private val preferenceAdapter = PreferenceListAdapter()
	private val rootTitle = R.string.actionSettings
	/**
	 * currentTitle is both the action bar title and the key that selects which page updateView
	 * builds.
	 */
	private var currentTitle = rootTitle

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		val layout = RelativeLayout(this)
		val view = RecyclerView(this)
		layout.setBackgroundColor(AppConfig.deepGray)
		layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		setContentView(layout)
		view.setLayoutManager(LinearLayoutManager(this))
		view.addItemDecoration(preferenceAdapter.createDecoration(AppConfig.focusColor))
		view.setAdapter(preferenceAdapter)
		updateView()
	}

	override fun isBackEnabled() = when (currentTitle) {
		rootTitle -> true
		else -> {
			showTitle(rootTitle)
			false
		}
	}

	override fun updateView() {
		super.updateView()
		// Each rebuild of the Appearance page sets isPaletteApplied on the appearance object;
		// nothing here resets it.
		if (currentTitle == R.string.prefAppearance) appearance.isPaletteApplied = true
		supportActionBar?.title = getString(currentTitle)
		// Any title not matched below, including rootTitle, falls through to the root list.
		preferenceAdapter.items = when (currentTitle) {
			R.string.prefAbout -> listOf(
				PreferenceDialog.createAbout(this),
				PreferenceDialog.createCopyright(this, "Sam Example"),
				PreferenceDialog.createEmail(this, "developer@mail.example"))
			R.string.prefAppearance -> listOf(
				PreferenceDialog(this, R.string.prefAutoColor, appearance.autoColorPref),
				SkinPreference(this, R.string.prefSkin, appearance.skinPref),
				AppearanceEditor(this, R.string.prefBg),
				AppearanceEditor(this, R.string.prefText),
				AppearanceEditor(this, R.string.prefIcons),
				AppearanceEditor(this, R.string.prefSeekbar),
				AppearanceEditor(this, R.string.prefWidget))
			// The lyrics path summary is filled with AppConfig's tag placeholders, and the cover
			// download entry is dismissable only when AppConfig.isPro is true.
			R.string.prefBehavior -> listOf(
				PreferenceDialog(this, R.string.prefLyricsPath, behavior.lyricsPath).apply { summary = getString(R.string.prefLyricsPathDialog, AppConfig.tagArtist, AppConfig.tagAlbum, AppConfig.tagTitle, AppConfig.tagFilename) },
				PreferenceDialog(this, R.string.prefCoverDownloadPath, behavior.coverDownloadFilename).apply { dismissable = AppConfig.isPro },
				PreferenceDialog(this, R.string.prefShowHiddenFiles, behavior.showHiddenFiles),
				PreferenceDialog(this, R.string.prefSkipShortFiles, behavior.skipShortFiles),
				PreferenceDialog(this, R.string.prefPlaylistTags, behavior.playlistTags),
				PreferenceDialog(this, R.string.prefFadeIn, behavior.fadeInOut),
				PreferenceDialog.createEnumChoice(this,"Last.fm", behavior.scrobbling) {it.title})
			else -> listOf<PreferenceDialog?>(
				PreferenceDialog.createWithTitleRes(this, R.string.prefAppearance) {showTitle(R.string.prefAppearance)},
				PreferenceDialog.createWithTitleRes(this, R.string.prefBehavior) {showTitle(R.string.prefBehavior)},
				PreferenceDialog.createWithTitleRes(this, R.string.prefAbout) {showTitle(R.string.prefAbout)},
				if (AppConfig.isPro) null else PreferenceDialog.createWithTitleRes(this, R.string.prefPro) {AppUtils.startActivitySafely(this, AppConfig.marketIntent)})
				.filterNotNull()
		}
	}

	/**
	 * Returns early when the title is already shown, so tapping the current page does not rebuild
	 * the list.
	 */
	private fun showTitle(title: Int) {
		if (currentTitle == title) return
		currentTitle = title
		updateView()
	}

	/**
	 * Replaces the inherited action with a single-choice dialog. It lists the default plus the
	 * name of every subdirectory of AppConfig.skinsDir, and stores the chosen name in pref.
	 */
	class SkinPreference(ctx: Context, titleRes: Int, val pref: StringPreference): PreferenceDialog(ctx, titleRes, pref) {
		init {
			// listFiles gives null when the directory is missing or unreadable, which leaves only
			// the default entry. Folders a and b give entries [default, a, b], and a value of b
			// preselects index 2. An unknown value gives indexOf -1, which coerceAtLeast turns
			// into 0, the default.
			action = { holder ->
				val files = AppConfig.skinsDir.listFiles() ?: arrayOf()
				val names = files.filter { it.isDirectory }.map { it.name }
				// First entry is the preference default, shown under its localized label
				val entries = listOf(pref.defaultValue) + names
				AlertDialog.Builder(ctx)
					.setTitle(titleRes)
					.setSingleChoiceItems(Array(entries.size) { if (it == 0) ctx.getString(R.string.prefDefault) else entries[it] }, entries.indexOf(pref.value).coerceAtLeast(0)) { di, which ->
						pref.value = entries.getOrNull(which) ?: pref.defaultValue
						// The list dialog is closed before the row is rebound, so the rebound row
						// reflects the value just stored.
						di.cancel()
						holder.bindItem(this)
					}
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.prefHelp) { _, _ ->
						AlertDialog.Builder(ctx)
							.setNegativeButton(android.R.string.ok, null)
							.setTitle("Help")
							.setMessage("Skin folder: <storage>/HikiPlayer/skins/<YourSkinName>\n\nFiles: ${Icon.values().map { "${it.fileName}.png" }.joinToString(", ")}\n\n" +
								"Images will change color according to appearance settings or albumart colors. White or grayscale images are ok. Color images will look good with icon color set to white and 'use album art colors' option turned off in appearance settings.").create().show()
					}
					.create().show()
			}
		}
	}
}
