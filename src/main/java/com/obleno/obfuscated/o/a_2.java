/*
 * Checked exception that carries a message together with an integer code, which a() reads.
 */
package com.obleno.obfuscated.o;

public final class a_2 extends Exception {
    private final int b;
    private final String a;

    public a_2(String message, int code) {
        super(message);
        this.a = message;
        this.b = code;
    }

    /**
     * Returns the copy kept in field a, which is the same string passed to super.
     */
    @Override // java.lang.Throwable
    public String getMessage() {
        return this.a;
    }

    public final int a() {
        return this.b;
    }
}
