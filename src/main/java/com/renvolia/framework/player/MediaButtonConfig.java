package com.renvolia.framework.player;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a player notification shows, in order, and which of them (by index) the compact view
 * keeps.
 */
public class MediaButtonConfig {

    private final List<MediaButtonItem> buttons;
    private final int[] compactViewButtonIndexes;

    public MediaButtonConfig(List<MediaButtonItem> buttons, int... compactViewButtonIndexes) {
        this.buttons = new ArrayList<>(buttons);
        this.compactViewButtonIndexes = compactViewButtonIndexes;
    }

    public List<MediaButtonItem> getButtons() {
        return buttons;
    }

    public int[] getCompactViewButtonIndexes() {
        return compactViewButtonIndexes;
    }
}
