/*
 * Holds a static running flag, initially false, and a static lock object.
 */
package app.sync;

import java.util.concurrent.atomic.AtomicBoolean;

public class SyncState {

    public static AtomicBoolean running = new AtomicBoolean(false);
    public final static Object lock = new Object();

}
