/*
 * Builds two tables indexed by Playlist.RepeatMode ordinal, each filled once when the class is
 * first initialized. A mode not assigned in a table reads as the int default 0.
 */
package com.obsanix.hikiplayer.ui;

import com.obsanix.hikiplayer.model.Playlist;

public final class UiRepeatModeSwitchMap {
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode = new int[Playlist.RepeatMode.values().length];
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode$;

    static {
        $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode[Playlist.RepeatMode.All.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode[Playlist.RepeatMode.Album.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode[Playlist.RepeatMode.File.ordinal()] = 3;
        // The second table covers only File and Album and numbers them in the reverse order of the
        // first. Here File gives 1 and Album 2, with All reading 0; in the first table File is 3.
        $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode$ = new int[Playlist.RepeatMode.values().length];
        $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode$[Playlist.RepeatMode.File.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$model$Playlist$RepeatMode$[Playlist.RepeatMode.Album.ordinal()] = 2;
    }
}
