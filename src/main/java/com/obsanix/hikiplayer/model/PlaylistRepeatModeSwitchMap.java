/*
 * Builds a table, sized to the count of Playlist.RepeatMode constants and indexed by ordinal, that
 * yields 1 for All, 2 for Album, 3 for File and 0 for any constant not listed.
 */
package com.obsanix.hikiplayer.model;

public final class PlaylistRepeatModeSwitchMap {
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode = new int[Playlist.RepeatMode.values().length];

    static {
        $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode[Playlist.RepeatMode.All.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode[Playlist.RepeatMode.Album.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode[Playlist.RepeatMode.File.ordinal()] = 3;
    }
}
