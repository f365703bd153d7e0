package com.obleno.obfuscated.i;

/**
 * Two callbacks: one receives a manager, the other an event.
 */
public interface d {
    void a(a_2 adManager);
    void a(e event);
}
