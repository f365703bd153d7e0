package com.obleno.obfuscated.i;

import com.ad.core.adBaseManager.AdBaseManagerListener;

/**
 * Listener variant whose callback receives both the manager and an event of type e.
 */
public interface c extends AdBaseManagerListener {
    void a(a_2 adManager, e event);
}
