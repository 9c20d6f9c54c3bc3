/*
 * Holds a table indexed by Player.State ordinal that yields 1 for Stopped, 2 for Paused and 0 for
 * every other state.
 */
package com.obsanix.hikiplayer.model;

public final class PlayerStateSwitchMap {
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$model$Player$State = new int[Player.State.values().length];

    static {
        $SwitchMap$com$obsanix$hikiplayer$model$Player$State[Player.State.Stopped.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$model$Player$State[Player.State.Paused.ordinal()] = 2;
    }
}
