// Stand-in for the Cast companion library's BaseCastConsumer: told of the connection to the cast device.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public interface BaseCastConsumer {

    void onConnected();

    void onDisconnected();

    void onDisconnectionReason(int reason);

    void onCastAvailabilityChanged(boolean castPresent);
}
