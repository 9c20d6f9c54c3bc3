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

	private val appearance = AppContainer.getAppearance2()
	private val behavior = AppContainer.getBehavior2()
	private val preferenceAdapter = PreferenceListAdapter()
	private val rootTitle = R.string.actionSettings
	private var currentTitle = rootTitle

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		f()?.a(true)
		val layout = RelativeLayout(this)
		val view = RecyclerView(this)
		layout.setBackgroundColor(AppConfig.deepGray)
		layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		setContentView(layout)
		view.setLayoutManager(LinearLayoutManager(this))
		view.a(preferenceAdapter.createDecoration(AppConfig.focusColor))
		view.setAdapter(preferenceAdapter)
		updateView()
	}

	/**
	 * From a sub-screen, back returns to the root list and reports false. Only the root lets back
	 * proceed.
	 */
	override fun isBackEnabled() = when (currentTitle) {
		rootTitle -> true
		else -> {
			showTitle(rootTitle)
			false
		}
	}

	override fun updateView() {
		super.updateView()
		// This runs on every refresh while the appearance screen is shown, not only when it is
		// first entered.
		if (currentTitle == R.string.prefAppearance) appearance.setPaletteApplied(true)
		f()?.a(getString(currentTitle))
		// The whole list is rebuilt from currentTitle, and any unmatched title gets the root menu.
		// On the root, the pro entry is null when already pro and is filtered out, leaving three
		// actions instead of four.
		preferenceAdapter.setItems(when (currentTitle) {
			R.string.prefAbout -> listOf(
				PreferenceDialog.createHeader(this),
				PreferenceDialog.createInfo(this, "Sam Example"),
				PreferenceDialog.createLink(this, "developer@mail.example"))
			R.string.prefAppearance -> listOf(
				PreferenceDialog(this, R.string.prefAutoColor, appearance.getAutoColorPref()),
				SkinPreference(this, R.string.prefSkin, appearance.getSkinPref()),
				AppearanceEditor(this, R.string.prefBg),
				AppearanceEditor(this, R.string.prefText),
				AppearanceEditor(this, R.string.prefIcons),
				AppearanceEditor(this, R.string.prefSeekbar),
				AppearanceEditor(this, R.string.prefWidget))
			// The lyrics path summary lists the tag placeholders the path may contain. The cover
			// path dialog is dismissable only in pro.
			R.string.prefBehavior -> listOf(
				PreferenceDialog(this, R.string.prefLyricsPath, behavior.getLyricsPath()).apply { setSummary(getString(R.string.prefLyricsPathDialog, AppConfig.TAG_ARTIST, AppConfig.TAG_ALBUM, AppConfig.TAG_TITLE, AppConfig.TAG_FILENAME)) },
				PreferenceDialog(this, R.string.prefCoverDownloadPath, behavior.getCoverDownloadFilename()).apply { setDismissable(AppConfig.isPro()) },
				PreferenceDialog(this, R.string.prefShowHiddenFiles, behavior.getShowHiddenFiles()),
				PreferenceDialog(this, R.string.prefSkipShortFiles, behavior.getSkipShortFiles()),
				PreferenceDialog(this, R.string.prefPlaylistTags, behavior.getPlaylistTags()),
				PreferenceDialog(this, R.string.prefFadeIn, behavior.getFadeInOut()),
				PreferenceDialog.createPreferenceItem(this,"Last.fm", behavior.getScrobbling()) {it.title})
			else -> listOf<PreferenceDialog?>(
				PreferenceDialog.createAction(this, R.string.prefAppearance) {showTitle(R.string.prefAppearance)},
				PreferenceDialog.createAction(this, R.string.prefBehavior) {showTitle(R.string.prefBehavior)},
				PreferenceDialog.createAction(this, R.string.prefAbout) {showTitle(R.string.prefAbout)},
				if (AppConfig.isPro()) null else PreferenceDialog.createAction(this, R.string.prefPro) {AppUtils.startActivitySafely(this, AppConfig.marketIntent)})
				.filterNotNull()
		})
	}

	/**
	 * Reselecting the current screen is ignored, so the list is not rebuilt needlessly.
	 */
	private fun showTitle(title: Int) {
		if (currentTitle == title) return
		currentTitle = title
		updateView()
	}

	/**
	 * Offers the default skin plus every subdirectory of the skins folder.
	 */
	class SkinPreference(ctx: Context, titleRes: Int, val pref: StringPreference): PreferenceDialog(ctx, titleRes, pref) {
		init {
			// A null listFiles result, such as a missing folder, counts as empty, leaving only the
			// default entry.
			setAction { holder ->
				val files = AppConfig.getSkinsDir().listFiles() ?: arrayOf()
				val names = files.filter { it.isDirectory }.map { it.name }
				// First entry is the preference default, shown under its localized label
				val entries = listOf(pref.defaultValue) + names
				// A stored value matching no listed folder checks the default at index 0.
				AlertDialog.Builder(ctx)
					.setTitle(titleRes)
					.setSingleChoiceItems(Array(entries.size) { if (it == 0) ctx.getString(R.string.prefDefault) else entries[it] }, entries.indexOf(pref.getValue()).coerceAtLeast(0)) { di, which ->
						pref.setValue(entries.getOrNull(which) ?: pref.defaultValue)
						di.cancel()
						// Rebinding makes the row show the new value at once.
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
