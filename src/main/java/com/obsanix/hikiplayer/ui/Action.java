/*
 * Lists the actions the player's interface can offer, each tied to the string resource that labels
 * it on screen; code reads the label through getTitle.
 */
package com.obsanix.hikiplayer.ui;

import com.obsanix.hikiplayer.R;

public enum Action {

	Playlist(R.string.actionPlaylist),
	Playlists(R.string.actionPlaylists),
	Play(R.string.actionPlay),
	Replace(R.string.actionReplace),
	Add(R.string.actionAdd),
	PlayNext(R.string.actionPlayNext),
	Remove(R.string.actionRemove),
	Select(R.string.actionSelect),
	OpenAs(R.string.actionOpenAs),
	Paste(R.string.actionPaste),
	Cut(R.string.actionCut),
	Copy(R.string.actionCopy),
	Rename(R.string.actionRename),
	Delete(R.string.actionDelete),
	NewDir(R.string.actionNewDir),
	NewFile(R.string.actionNewFile),
	NewPlaylist(R.string.actionNewPlaylist),
	Edit(R.string.actionEdit),
	Properties(R.string.actionProperties),
	SelectAll(R.string.actionSelectAll),
	Find(R.string.actionFind),
	Send(R.string.actionSend),
	Favorite(R.string.actionFavorite),
	DownloadAlbumart(R.string.actionDownloadAlbumart),
	Settings(R.string.actionSettings),
	Sleep(R.string.actionSleep),
	Loading(R.string.actionLoading),
	/**
	 * Pro takes its label from an alert string rather than an action string.
	 */
	Pro(R.string.alertPro);

	/**
	 * A generated resource id, not the label text itself.
	 */
	private final int title;

	private Action(int title) {
		this.title = title;
	}

	/**
	 * Callers must resolve this id through Android resources to get the displayed text.
	 */
	public final int getTitle() {
		return title;
	}

}
