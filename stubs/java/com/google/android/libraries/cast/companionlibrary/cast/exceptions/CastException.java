// Stand-in for the Cast companion library's CastException: the cast device refused a command.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {
}
