/*
 * Builds eight lookup tables over Menus.Action, each an int array sized to
 * Menus.Action.values().length and indexed by a constant's ordinal. Each table numbers its own
 * listed actions from 1 upward and leaves every other action at the int default 0. The static
 * block runs once at class initialization and fills the tables in sequence. The first array is
 * created in its field declaration, which runs before the block, and each later one is created
 * just before its entries are written. One action can carry different numbers in different tables,
 * so a value read from one table means nothing in another.
 */
package com.obsanix.hikiplayer.ui;

public final class MenusActionSwitchMap {
    /**
     * Because the length comes from values() at initialization, a constant added to Menus.Action
     * gets a slot here that reads 0 until it is listed below, while removing a listed constant
     * stops this class from compiling.
     */
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action = new int[Menus.Action.values().length];
    /**
     * The seven remaining tables are blank finals: Java requires each to be assigned exactly once,
     * and the static block does so before writing any of its entries.
     */
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$;
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$;
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$;
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$;
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$;
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$;
    public static final int[] $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$;

    static {
        // The first table numbers only three actions; for example Edit reads 2, while Rename, not
        // listed here, reads 0.
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action[Menus.Action.Buy.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action[Menus.Action.Edit.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action[Menus.Action.Delete.ordinal()] = 3;
        // Nine actions numbered 1 to 9; the allocation has to precede the element stores below,
        // since definite-assignment rules reject writes into the blank final before it is
        // assigned.
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$ = new int[Menus.Action.values().length];
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$[Menus.Action.Rename.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$[Menus.Action.NewDir.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$[Menus.Action.NewFile.ordinal()] = 3;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$[Menus.Action.NewPlaylist.ordinal()] = 4;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$[Menus.Action.Add.ordinal()] = 5;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$[Menus.Action.Replace.ordinal()] = 6;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$[Menus.Action.OpenAs.ordinal()] = 7;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$[Menus.Action.Properties.ordinal()] = 8;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$[Menus.Action.Sleep.ordinal()] = 9;
        // Repeats the first four entries of the previous table with the same numbers, Rename 1
        // through NewPlaylist 4, and omits the rest, so OpenAs reads 7 there but 0 here.
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$ = new int[Menus.Action.values().length];
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$[Menus.Action.Rename.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$[Menus.Action.NewDir.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$[Menus.Action.NewFile.ordinal()] = 3;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$[Menus.Action.NewPlaylist.ordinal()] = 4;
        // Five actions. Replace precedes Add here, the reverse of the table before last, where Add
        // is 5 and Replace 6.
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$ = new int[Menus.Action.values().length];
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$[Menus.Action.Replace.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$[Menus.Action.Add.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$[Menus.Action.Select.ordinal()] = 3;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$[Menus.Action.PlayNext.ordinal()] = 4;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$[Menus.Action.Remove.ordinal()] = 5;
        // Twenty actions, including Settings, Send and DownloadAlbumArt, which no earlier table
        // lists; Select, Buy and Sleep read 0 here.
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$ = new int[Menus.Action.values().length];
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Settings.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.DownloadAlbumArt.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Rename.ordinal()] = 3;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.OpenAs.ordinal()] = 4;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Send.ordinal()] = 5;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Favorite.ordinal()] = 6;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.NewDir.ordinal()] = 7;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.NewFile.ordinal()] = 8;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.NewPlaylist.ordinal()] = 9;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Copy.ordinal()] = 10;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Cut.ordinal()] = 11;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Paste.ordinal()] = 12;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Delete.ordinal()] = 13;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Edit.ordinal()] = 14;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Properties.ordinal()] = 15;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.SelectAll.ordinal()] = 16;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.PlayNext.ordinal()] = 17;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Replace.ordinal()] = 18;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Add.ordinal()] = 19;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$[Menus.Action.Remove.ordinal()] = 20;
        // Covers the same twenty actions as the previous table plus Select, giving 21 entries in a
        // different order; Rename, for instance, is 3 there and 17 here.
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$ = new int[Menus.Action.values().length];
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Settings.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Cut.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Copy.ordinal()] = 3;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Paste.ordinal()] = 4;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.SelectAll.ordinal()] = 5;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Favorite.ordinal()] = 6;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Send.ordinal()] = 7;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.PlayNext.ordinal()] = 8;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.NewPlaylist.ordinal()] = 9;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Add.ordinal()] = 10;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Replace.ordinal()] = 11;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Remove.ordinal()] = 12;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.DownloadAlbumArt.ordinal()] = 13;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Select.ordinal()] = 14;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Edit.ordinal()] = 15;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.OpenAs.ordinal()] = 16;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Rename.ordinal()] = 17;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Delete.ordinal()] = 18;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.NewDir.ordinal()] = 19;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.NewFile.ordinal()] = 20;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$[Menus.Action.Properties.ordinal()] = 21;
        // Five actions; Properties, which is 21 in the previous table, is 1 here, and Select and
        // SelectAll take 4 and 5.
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$ = new int[Menus.Action.values().length];
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$[Menus.Action.Properties.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$[Menus.Action.Rename.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$[Menus.Action.Delete.ordinal()] = 3;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$[Menus.Action.Select.ordinal()] = 4;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$[Menus.Action.SelectAll.ordinal()] = 5;
        // Eleven actions. The table contains all three of the first table's actions but numbers
        // them differently: Buy 1, Delete 8 and Edit 11 here, against Buy 1, Edit 2 and Delete 3
        // there.
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$ = new int[Menus.Action.values().length];
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.Buy.ordinal()] = 1;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.Sleep.ordinal()] = 2;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.NewDir.ordinal()] = 3;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.NewFile.ordinal()] = 4;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.NewPlaylist.ordinal()] = 5;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.Rename.ordinal()] = 6;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.OpenAs.ordinal()] = 7;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.Delete.ordinal()] = 8;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.Replace.ordinal()] = 9;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.Add.ordinal()] = 10;
        $SwitchMap$com$obsanix$hikiplayer$ui$Menus$Action$$$$$$$[Menus.Action.Edit.ordinal()] = 11;
    }
}
