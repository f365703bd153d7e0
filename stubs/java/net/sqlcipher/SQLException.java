// Stand-in for SQLCipher for Android's net.sqlcipher.SQLException: the unchecked error of the pass-through database.
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
