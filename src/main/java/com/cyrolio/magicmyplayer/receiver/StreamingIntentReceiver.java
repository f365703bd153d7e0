/*
 * Reuses the framework's streaming intent receiver under this app's package, adding nothing.
 */
package com.cyrolio.magicmyplayer.receiver;

public class StreamingIntentReceiver extends com.renvolia.framework.receiver.StreamingIntentReceiver {
}
