// Stand-in for the Cast companion library's NoConnectionException: no cast device is connected.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
