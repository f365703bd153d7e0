package com.bratebex.listen.utils;

import java.security.SecureRandom;

/**
 * OAuth "state" for account linking: a random value is sent with the request and the value that
 * comes back must match it.
 */
public class StateHelpUtils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int LENGTH = 32;
    private static final SecureRandom random = new SecureRandom();

    private static String lastState;

    public static synchronized String generateState() {
        StringBuilder sb = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        lastState = sb.toString();
        return lastState;
    }

    public static synchronized boolean validateState(String state) {
        return lastState != null && lastState.equals(state);
    }
}
