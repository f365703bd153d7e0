package com.norrilor.serendipity.internal.cvcql.parser;

/**
 * The kinds of pushed action: shown at a calendar time, on a journey to or from a place, or in a
 * window of opportunity.
 */
public class CvcqlAction {

    public enum Type {
        UNKNOWN,
        JOURNEY,
        CALENDAR,
        WOO
    }
}
