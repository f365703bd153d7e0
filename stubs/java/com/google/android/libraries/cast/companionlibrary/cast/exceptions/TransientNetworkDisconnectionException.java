// Stand-in for the Cast companion library's TransientNetworkDisconnectionException: the connection to the cast device is lost for a while.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
