package com.obleno.obfuscated.u;

/**
 * The two states reported alongside a ZCConfig to callback c: INITIALIZED or UPDATED.
 */
public enum a_2 {
    INITIALIZED,
    UPDATED
}
