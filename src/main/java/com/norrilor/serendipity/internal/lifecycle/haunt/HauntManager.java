package com.norrilor.serendipity.internal.lifecycle.haunt;

/**
 * The kinds of haunt, each named by the cluster label and tag it gives.
 */
public class HauntManager {

    public enum HauntType {
        HOME, WORK
    }
}
